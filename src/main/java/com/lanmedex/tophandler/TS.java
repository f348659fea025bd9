/*
 * Keeps hourly running totals per pn in traffic_stat instead of inserting snapshot Documents.
 * dealMapResult hands the result map to the pool. Each entry is then applied as an upserted $inc
 * of four counters, followed by a $set of ut, ttl and ac on the same hour-and-pn filter.
 */
package com.lanmedex.tophandler;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.queue.top.newtop.AnalyseResult;
import com.lanmedex.queue.top.newtop.TopCollection;
import com.lanmedex.stat.IPKey;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.util.DateUtil;
import com.lanmedex.util.LogUtil;
import com.mongodb.client.model.UpdateOptions;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.bson.Document;

public class TS extends AbstructHandler {

    public TS(ThreadPoolExecutor executor){
        super("traffic_stat", ConfigReader.FLUSH_PERIOD);
        this.threadPool=executor;
        topCollection = new TopCollection(this, 1000);
    }

    @Override
    public void dealMapResult(Map<Object, Object> resultMap){
        // The cast requires the incoming map to be a HashMap. The map is read later on a pool
        // thread, so it must stay unchanged after this call; the table count is recorded even if
        // the pool rejects the task.
        executeUpsert((HashMap<Object, Object>)resultMap);
        RunTimeStatus.updateTableCount("traffic_stat",resultMap.size());
    }

    @Override
    public void flushQueue(){
        // Calls pushResultMap with no argument, unlike the other handlers, which pass
        // ConfigReader.CYCLE_PUSH.
        topCollection.pushResultMap();
    }

    private void executeUpsert(final HashMap<Object, Object> result){
        try {
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    for (Iterator<Map.Entry<Object, Object>> it = result.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Object, Object> entry = it.next();
                        IPKey key = (IPKey) entry.getKey();
                        AnalyseResult resultItem = (AnalyseResult) entry.getValue();
                        Document condition = new Document();
                        // The filter uses the hour pattern, so every push within one hour lands on
                        // the same document: pushes with ul 100 and then 50 in that hour leave ul
                        // at 150.
                        condition.append("ts", DateUtil.parse(new Date(), "yyyyMMddHH")).append("pn", Long.valueOf(key.getIP()));
                        Document updateAttr = new Document();
                        long[] attrs = resultItem.getAddAttrs();
                        updateAttr.append("ul", attrs[0]);
                        updateAttr.append("dl", attrs[1]);
                        updateAttr.append("ti", attrs[2]);
                        updateAttr.append("cn", attrs[3]);
                        Document update = new Document("$inc", updateAttr);
                        UpdateOptions updateOptions = new UpdateOptions().upsert(true);
                        // The upsert runs first so that the document exists before the $set below
                        // matches it on the same filter.
                        mongoCollection.updateOne(condition, update, updateOptions);
                        Document updateDate = new Document();
                        updateDate.put("ut", System.currentTimeMillis());
                        updateDate.put("ttl", new Date());
                        updateDate.put("ac", Integer.valueOf(resultItem.getFixed()[0]));
                        Document excuteDocument = new Document("$set", updateDate);
                        mongoCollection.updateMany(condition, excuteDocument);
                    }
                }
            });
        }catch (Exception e) {
            LogUtil.error("thread pool is full now, please make thread size bigger",e);
        }
    }

    @Override
    protected Document getDocument(IPKey key, AnalyseResult analyseResult) {
        // No snapshot Documents are built here; all writes go through dealMapResult instead.
        return null;
    }
}
