package cn.com.talrolor.util;

import com.alibaba.fastjson.JSONObject;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoDBManager {
	
	private static final Logger log = LoggerFactory.getLogger(MongoDBManager.class);
	
	private static FastDateFormat sdf = FastDateFormat.getInstance("yyyyMMddHHmmss");
	
	/**
	 * Resolved when the class loads, so the first use of this class opens the Mongo connection.
	 */
	private static DB db = MongoConnection.getDB();
	
	private static MongoDBManager instance;

	public static synchronized MongoDBManager getInstance() {
		if (instance == null) {
			instance = new MongoDBManager();
		}
		return instance;
	}

	/**
	 * 获取collection对象 - 这里指的就是数据库中的表
	 * 
	 * @param collection
	 * @return
	 */
	public static DBCollection getCollection(String collection) {
		return db.getCollection(collection);
	}

	/**
	 * 向指定的集合中插入一条数据
	 * 
	 * @param collection   数据库中的集合名称
	 * @param map          数据map集合
	 */
	public void insert(String collection, DBObject map){
		try {
		getCollection(collection).insert(map);
		} catch (MongoException e) {
			log.error(collection+":"+map.toString());
		}
	}

	/**
	 * 向指定的集合中批量插入数据
	 * 
	 * @param collection    数据库中的集合名称
	 * @param list          数据map集合 
	 */
	public void insertBatch(String collection,
			List<DBObject> list) {
		if (list == null || list.isEmpty())
			return;
		try {
			List<DBObject> listDB = new ArrayList<DBObject>();
			for (int i = 0; i < list.size(); i++) {
				DBObject dbObject = list.get(i);
				listDB.add(dbObject);
			}
			// All documents are sent in a single insert call.
			getCollection(collection).insert(listDB);
		} catch (MongoException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 根据指定条件删除集合中的数据
	 * 
	 * @param collection    数据库中的集合名称
	 * @param map           数据map集合
	 */
	public void delete(String collection, DBObject map) {
		// Removes every document that matches the query, not just the first.
		getCollection(collection).remove(map);
	}

	/**
	 * 清空集合中的数据
	 * 
	 * @param collection 数据库中的集合名称
	 */
	public void deleteAll(String collection){
		// Reads the whole collection into memory, then removes each document by full-content
		// match, with one round trip per document.
		List<DBObject> rs = findAll(collection);
		if (rs != null && !rs.isEmpty()) {
			for (int i = 0; i < rs.size(); i++) {
				getCollection(collection).remove(rs.get(i));
			}
		}
	}

	/**
	 * 批量删除集合中的数据
	 * 
	 * @param collection 数据库中的集合名称
	 * @param list       数据List集合
	 */
	public void deleteBatch(String collection,
			List<DBObject> list) {
		if (list == null || list.isEmpty())
			return;
		for (int i = 0; i < list.size(); i++) {
			getCollection(collection).remove(list.get(i));
		}
	}

	/**
	 * 根据条件查询集合中的数据数量
	 * 
	 * @param collection : 数据库中的集合名称
	 * @param map：数据map集合
	 * @return
	 */
	public long getCount(String collection, DBObject map) {
		return getCollection(collection).getCount(map);
	}

	/**
	 * 查询集合中的总计数
	 * 
	 * @param collection 数据库中的集合名称
	 * @return
	 */
	public long getCount(String collection) {
		return getCollection(collection).find().count();
	}

	/**
	 * 根据条件将查询到的数据修改成指定的值
	 * 
	 * @param collection 	数据库中的集合名称
	 * @param setFields   	被修改以后的新的值
	 * @param whereFields 	需要被修改的值
	 */
	public void update(String collection, DBObject setFields,DBObject whereFields) {
		// Upsert is on and multi is off, so only the first match changes, and a new document is
		// inserted if none matches. Without $ operators, setFields replaces the whole matched
		// document.
		getCollection(collection).update(whereFields, setFields, true, false);
	}

	/**
	 * 根据查询集合中的某个ID对应的数据
	 * 
	 * @param collection 数据库中的集合名称
	 * @param _id        需要查询的ID值
	 * @return
	 */
	public DBObject findById(String collection, String _id) {
		DBObject query = new BasicDBObject();
		// _id must be a 24-character hex string; otherwise ObjectId throws
		// IllegalArgumentException.
		query.put("_id", new ObjectId(_id));
		return getCollection(collection).findOne(query);
	}

	/**
	 * 查询集合中的所有数据
	 * 
	 * @param collection 数据库中的集合名称
	 * @return
	 */
	public List<DBObject> findAll(String collection) {
		return getCollection(collection).find().toArray();
	}

	/**
	 * 根据条件查询集合中的第一条数据
	 * 
	 * @param collection 数据库中的集合名称
	 * @param map        数据map集合
	 * @return
	 */
	public DBObject findOne(String collection, DBObject map) {
		DBCollection coll = getCollection(collection);
		return coll.findOne(map);
	}
	
	/**
	 * 根据条件查询集合中的第一条数据
	 * 
	 * @param collection 数据库中的集合名称
	 * @param query        数据map集合
	 * @return
	 */
	public DBObject findOneSort(String collection,DBObject query, DBObject fields,DBObject orderBy) {
		DBCollection coll = getCollection(collection);
		return coll.findOne(query, fields, orderBy);
	}
	
	
	/**
	 * 按条件在集合中查询数据
	 * 
	 * @param collection
	 *            数据库中的集合名称
	 * @param map
	 *            数据map集合
	 * @return
	 * @throws Exception 
	 */
	public List<DBObject> find(String collection, DBObject map) throws Exception {
		DBCollection coll = getCollection(collection);
		DBCursor c = coll.find(map);
		if (c != null) 
			return c.toArray();
		else 
			return null;
	}


	/**
	 * 按条件在集合中查询分条数据
	 * 
	 * @param collection 数据库中的集合名称
	 * @param map 		 数据map集合
	 * @param limit      限定条数
	 * 
	 * @return
	 * @throws Exception
	 */
	public List<DBObject> find(String collection, DBObject map, int limit) throws Exception{
		DBCollection coll = getCollection(collection);
		// A limit of 0 means no limit.
		DBCursor c = coll.find(map).limit(limit);
		if (c != null) 
			return c.toArray();
		else 
			return null;
	}
	
	
	/**
	 * 处理状态报告
	 * @param json
	 */
	public void sendReport(JSONObject json){
		
		String callmdn = json.getString("extendNo");
		String mdn = json.getString("mdn");
		String sn = json.getString("sn");
		String spId = json.getString("spId");
		String type = json.getString("type");
		String result = json.getString("result");
		
		if(sn != null){
			// sn may hold several comma-separated numbers, and one report document is written per
			// number, e.g. "a,b" writes two. A null sn writes nothing.
			String [] sns = sn.split(",");
			for (int i = 0; i< sns.length; i++){
				DBObject report_json = new BasicDBObject();
				String sub_sn = sns[i];
				if ("0".equals(result)){
					report_json.put("stat", "DELIVRD");
				}else{
					String desc = json.getString("desc");
					// For a non-zero result, desc becomes the status when it has 1 to 7
					// characters. An empty, null or longer desc becomes REJECTD.
					if(desc == null || "".equals(desc) || (desc!=null && desc.length()>7)){
						report_json.put("stat", "REJECTD");
					}else{
						report_json.put("stat", desc);
					}
				}
				report_json.put("sn", sub_sn);
				report_json.put("result", result);
				report_json.put("callmdn", callmdn);
				report_json.put("mdn", mdn);
				report_json.put("spId", spId);
				report_json.put("type", type);
				// Arrival time is formatted as yyyyMMddHHmmss in the server's default time zone.
				report_json.put("arrive_time",sdf.format(new Date()));
				insert("sms_socket_arrive", report_json);
				
			}
		}
		
	}

	
	/**
	 * 批量更新
	 * 
	 * @param name 数据库中的集合名称
	 * @param ids  需要更新的ID列表
	 * @param set  需要更新的字段键值对
	 */
	public void updateBatchByIDs(String name, String ids, DBObject set) throws Exception{
		// Each id takes one update call. An invalid id throws mid-loop, and the ids before it stay
		// updated. Upsert is off, so ids with no matching document change nothing.
		String ida[] = ids.split(",");
		for(String id : ida){
			BasicDBObject filter = new BasicDBObject();
			filter.put("_id", new ObjectId(id));
			getCollection(name).update(filter,
                    new BasicDBObject("$set", set));
		}
	}
	
}
