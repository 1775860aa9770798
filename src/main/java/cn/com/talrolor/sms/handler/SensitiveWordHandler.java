/*
 * Loads audit words from a file holding one JSON object per line into two lookup tables and
 * refreshes them every minute on its own thread. Entries with a plain content (no "%;%" or
 * "${num}" in it, and an empty pingyi) are added to a DFA WordTree per strategy_type_spid key; all
 * other entries are kept as raw JSON objects in lists per strategy_type key. Each reload builds
 * fresh maps and then assigns both volatile references, so the static getters see a complete old
 * or new map, although the two assignments are separate steps. The instance is created during
 * class initialisation, and its constructor loads once and then starts the thread.
 */
package cn.com.talrolor.sms.handler;

import cn.com.talrolor.util.StopChar;
import cn.com.talrolor.util.SystemMessage;
import cn.hutool.dfa.WordTree;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensitiveWordHandler extends Thread{
    private final static   Logger log = LoggerFactory.getLogger(SensitiveWordHandler.class);
    private static volatile Map<String, WordTree> word_tree_map = new LinkedHashMap<>();
    private static volatile Map<String, List<JSONObject>> word_map = new LinkedHashMap<>();

    private static String file_path = SystemMessage.getString("sync_file_path") + File.separator + "word" + File.separator;
    private static String auditWord_file=file_path+"audit_word";
    private static String auditWord_file_done=file_path+"audit_word.done";
    /**
     * Marker time last acted on; 0 means any existing marker triggers a load.
     */
    private static long lastmodify=0;
    private static SensitiveWordHandler instance = new SensitiveWordHandler();

    public static SensitiveWordHandler getInstance() {
        return instance;
    }

    public SensitiveWordHandler(){
        // The first load runs during class initialisation, before getInstance can return; run then
        // calls process again right away.
        process();
        start();
    }
    public void process() {
        try{File done_file=new File(auditWord_file_done);
            if(done_file.exists()){
                long done_lastmodify=done_file.lastModified();
                // A strictly newer marker time triggers a reload; the time is recorded afterwards,
                // even if readWordFileList hit an error.
                if(done_lastmodify>lastmodify){
                    log.info("auditWord_file_done new modify time:"+new Date(done_lastmodify)+",lastmodify "+new java.util.Date(lastmodify));
                    readWordFileList();
                    lastmodify=done_lastmodify;
                }
            }else{
                // Without a marker the word file is reread on every cycle, that is once a minute,
                // and lastmodify stays unchanged.
                readWordFileList();
                log.info("auditWord_file_done no exists");
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void run() {
        while (true) {
            process();
            try {
                Thread.sleep(1 * 60 * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static WordTree getWordTree(String key) {
        return word_tree_map.get(key);
    }
    public static List<JSONObject> getWordList(String key) {
        return word_map.get(key);
    }

    private static void readWordFileList() {
        BufferedReader read = null;
        Map<String, WordTree> newWordTreeMap = new LinkedHashMap<String, WordTree>();
        Map<String, List<JSONObject>> newWordMap = new LinkedHashMap<String, List<JSONObject>>();

        try {
            int treeWordCount = 0, listWordCount = 0;
            log.info("read auditWord_file:" + auditWord_file);
            File file = new File(auditWord_file);
            // When the word file is missing, the empty new maps are still swapped in below, which
            // clears every loaded word.
            if (file.exists()) {
                read = new BufferedReader(new InputStreamReader(new FileInputStream(file), "utf-8"));
                String line = null;
                while ((line = read.readLine()) != null) {
                    // Lines that parse to null are skipped. A malformed line throws, which ends
                    // the whole reload before the swap, so the previous maps stay in use.
                    JSONObject jsonObject = JSONObject.parseObject(line);
                    if (jsonObject != null) {
                        String strategy = jsonObject.getString("strategy");
                        String type = jsonObject.getString("type");
                        String content = jsonObject.getString("content");
                        String pingyi = jsonObject.getString("pingyi");
                        String spid = jsonObject.getString("spid");
                        // A null pingyi fails the "".equals test and sends the entry to the list
                        // branch.
                        if (content != null && !content.contains("%;%") && !content.contains("${num}") && "".equals(pingyi)) {
                            // Example: strategy "1", type "2", spid "100" gives the tree key
                            // "1_2_100"; a missing spid gives "1_2_null", while the list branch
                            // would use "1_2".
                            String key = strategy + "_" + type+"_"+spid;
                            WordTree wordTree = newWordTreeMap.get(key);
                            if (wordTree == null) {
                                wordTree = new WordTree();
                                // Each tree matches through the StopChar.isNotStopChar character
                                // filter.
                                wordTree.setCharFilter(ch -> StopChar.isNotStopChar(ch));
                                newWordTreeMap.put(key, wordTree);
                            }
                            log.debug("wordTree:" + content + ";key:" + key);
                            wordTree.addWord(content);
                            treeWordCount++;
                        } else {
                            String key = strategy + "_" + type;
                            List<JSONObject> list = newWordMap.get(key);
                            if (list == null) {
                                list = new ArrayList<>();
                                newWordMap.put(key, list);
                            }
                            log.debug("json:" + content + ";key:" + key);
                            list.add(jsonObject);
                            listWordCount++;
                        }
                    }
                }
            }
            word_tree_map = newWordTreeMap;
            word_map = newWordMap;
            // These are counts of lines added, not map sizes: every entry added to a tree or list
            // counts once, duplicates included.
            log.info("audit word size:" + listWordCount);
            log.info("audit word_tree_map size:" + treeWordCount);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (read != null) {
                    read.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
