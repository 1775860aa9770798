/*
 * Lazily builds one shared MongoClient from config entries and hands out the database named by
 * dbName. getDB calls init while no client exists. init reads host, port and pool sizes, then
 * connects with credentials only when both username and password are non-empty.
 */
package cn.com.talrolor.util;

import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.util.ArrayList;
import java.util.List;

public class MongoConnection {
	
	private static MongoClient mongo = null;
	private static String dbName = SystemMessage.getString("dbName");

	private MongoConnection() {

	}


	public static DB getDB() {
		// 单例方式初始化
		if (mongo == null)
			init();
		// init catches its own exceptions, so a failed connection leaves mongo null, this line
		// then throws NullPointerException, and the next call tries init again.
		return mongo.getDB(dbName);
	}


	private static void init() {

		String host = SystemMessage.getString("mongdb_host");
		// This parse runs before the try block, so a non-numeric mongdb_port throws
		// NumberFormatException out of init.
		int port = new Integer(SystemMessage.getString("mongdb_port")).intValue();
		String mongdb_username = SystemMessage.getString("mongdb_username","");
		String mongdb_password = SystemMessage.getString("mongdb_password","");

		// 1500 and 100 are the defaults passed with the pool-size keys.
		Integer mongdb_maxTotal = Integer.valueOf(SystemMessage.getString("mongdb_maxTotal","1500")).intValue();
		Integer mongdb_minTotal = Integer.valueOf(SystemMessage.getString("mongdb_minTotal","100")).intValue();
		
		try {
			MongoClientOptions.Builder build = new MongoClientOptions.Builder();  
			build.maxWaitTime(30000);  
			build.connectionsPerHost(mongdb_maxTotal);  
			build.minConnectionsPerHost(mongdb_minTotal);  
			// With multiplier 5, up to 5 × connectionsPerHost threads (7500 with the defaults) may
			// queue for a connection, each waiting at most 30000 ms.
			build.threadsAllowedToBlockForConnectionMultiplier(5);  
			build.socketKeepAlive(false);

			ServerAddress serverAddress = new ServerAddress(host, port);

			// mongodb有开启认证才使用账号密码登陆
			if (!(mongdb_username == null || mongdb_password==null || "".equals(mongdb_username)  || "".equals(mongdb_password))){
				List<ServerAddress> seeds = new ArrayList<ServerAddress>();
				seeds.add(serverAddress);

				// Authenticates with SCRAM-SHA-1 against the admin database, so the user must be
				// defined there.
				MongoCredential credentials = MongoCredential.createScramSha1Credential(mongdb_username, "admin", mongdb_password.toCharArray());
				List<MongoCredential> credentialsList = new ArrayList<MongoCredential>();
				credentialsList.add(credentials);
				mongo = new MongoClient(seeds, credentialsList, build.build());
			}else{
				mongo = new MongoClient(serverAddress, build.build());
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
