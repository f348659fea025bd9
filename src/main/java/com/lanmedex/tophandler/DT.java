/*
 * Handles DNS traffic statistics for the dns_traffic collection, flushing with the configured
 * CYCLE_PUSH instead of a fixed count. It overrides dealMapResult to build each document directly,
 * so the base class's getDocs and getDocument are not used on this path.
 */
package com.lanmedex.tophandler;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.queue.top.newtop.AnalyseResult;
import com.lanmedex.queue.top.newtop.TopCollection;
import com.lanmedex.stat.IPKey;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.bson.Document;

public class DT extends AbstructHandler {
    public DT(ThreadPoolExecutor threadpool) {
        super("dns_traffic", ConfigReader.FLUSH_PERIOD);
        this.threadPool = threadpool;
        this.topCollection = new TopCollection(this, 1000);
    }

    @Override
    public void dealMapResult(Map<Object, Object> result) {
        @SuppressWarnings("rawtypes")
        Iterator it = result.entrySet().iterator();
        Map.Entry entry = null;
        Document doc = null;
        IPKey key = null;
        AnalyseResult resultItem = null;
        List<Document> docs = new ArrayList<Document>();
        while (it.hasNext()) {
            entry = (Map.Entry) it.next();
            key = (IPKey) entry.getKey();
            resultItem = (AnalyseResult) entry.getValue();
            doc = new Document();
            // Each document gets its own new Date, so entries in one batch can carry different
            // minute stamps if the loop crosses a minute boundary.
            doc.append("ts", DateUtil.parse(new Date(), "yyyyMMddHHmm"));
            doc.append("host", key.getIP());
            // Fixed slot 0 goes to an and slot 1 to spn. As in the other handlers, addAttrs slots
            // 0, 1 and 3 give ul, dl and cn.
            doc.put("an", resultItem.getFixed()[0]);
            doc.put("spn", resultItem.getFixed()[1]);
            doc.put("ul", resultItem.getAddAttrs()[0]);
            doc.put("dl", resultItem.getAddAttrs()[1]);
            doc.put("cn", resultItem.getAddAttrs()[3]);
            doc.put("flag", key.getFlag());
            doc.put("ttl", new Date());
            docs.add(doc);
        }
        // Counts the batch before submitting it, so the table count rises even if the pool then
        // rejects the task or the insert fails.
        RunTimeStatus.updateTableCount(collectionName, docs.size());
        this.executeSimpleInsert(docs);
    }

    @Override
    public void flushQueue() {
        this.topCollection.pushResultMap(ConfigReader.CYCLE_PUSH);
    }

    @Override
    protected Document getDocument(IPKey key, AnalyseResult attributeSet) {
        return null;
    }

}
