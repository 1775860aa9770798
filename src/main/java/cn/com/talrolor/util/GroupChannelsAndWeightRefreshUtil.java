/*
 * Keeps a static cache from group ID to a string map loaded by SmsSpChannelDAO, plus one
 * background thread that reloads it. getInstance builds the instance on its first call, which does
 * one refresh and starts the thread. Entries only enter the cache through
 * setGroupChannelsAndWeight, and each refresh reloads just those groups.
 */
package cn.com.talrolor.util;

import cn.com.talrolor.sms.dao.SmsSpChannelDAO;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 这个用于更新api的spId跟混合比例数据
 */
public class GroupChannelsAndWeightRefreshUtil extends Thread{
	
	private static Logger log = LoggerFactory.getLogger(GroupChannelsAndWeightRefreshUtil.class);
	private static Map<String, Map<String, String>> groupChannelsAndWeight = new ConcurrentHashMap<String, Map<String, String>>();
	public static final int cache_time = SystemMessage.getInteger("cache_time", 30);
	
	private static GroupChannelsAndWeightRefreshUtil instance = null;

	public synchronized static GroupChannelsAndWeightRefreshUtil getInstance() {
		if(instance == null){
			instance = new GroupChannelsAndWeightRefreshUtil();
		}
		return instance;
	}

	/**
	 * 构造函数
	 * 
	 */
	private GroupChannelsAndWeightRefreshUtil() {
		this.process();
		this.start();
	}
	
	public static void setGroupChannelsAndWeight(String groupId ,Map<String, String> channelsAndWeight) {
		groupChannelsAndWeight.put(groupId, channelsAndWeight);
	}
	
	public static Map<String, String> getGroupChannelsAndWeight(String groupId) {
		return groupChannelsAndWeight.get(groupId);
	}
	
	
	
	public void process() {
		try {
			this.refreshSpChannelConfig();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void refreshSpChannelConfig() throws Exception {
		log.info("groupChannelsAndWeight size:"+groupChannelsAndWeight.size());
		// An empty cache makes the refresh do nothing; a null result from the database keeps the
		// old entry for that group.
		if(groupChannelsAndWeight != null && groupChannelsAndWeight.size() > 0){
			Iterator<String> it = groupChannelsAndWeight.keySet().iterator();
			while(it.hasNext()){
				String gId = it.next();
				// Group IDs must parse as integers. A NumberFormatException or DAO failure ends
				// this pass and skips the remaining groups, and process only prints it.
				Map<String, String> map = SmsSpChannelDAO.getGroupChannelsAndWeightFromDB(Integer.valueOf(gId));
				if(map != null){
					groupChannelsAndWeight.put(gId, map);
				}
			}
		}
	}

	@Override
	public void run() {
		// Refreshes every cache_time seconds (default 30) until the thread is interrupted.
		while(true){
			process();
			try {
				Thread.sleep(cache_time*1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}			
		}
	}	

}
