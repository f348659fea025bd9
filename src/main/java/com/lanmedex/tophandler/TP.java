/*
 * Handler for the top_protocol collection. Each key becomes one per-minute Document with pn, four
 * counters, ac and three embedded lists built by InnerDocumentUtil.
 */
package com.lanmedex.tophandler;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.queue.top.newtop.AnalyseResult;
import com.lanmedex.queue.top.newtop.TopCollection;
import com.lanmedex.stat.IPKey;
import com.lanmedex.util.DateUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.bson.Document;

public class TP extends AbstructHandler {

    public TP(ThreadPoolExecutor executor){
        super("top_protocol", ConfigReader.FLUSH_PERIOD);
        this.threadPool=executor;
        topCollection = new TopCollection(this, 1000);
    }

    @Override
    public void flushQueue(){
        topCollection.pushResultMap(ConfigReader.CYCLE_PUSH);
    }

    @Override
    protected Document getDocument(IPKey key, AnalyseResult analyseResult) {
        Document doc=new Document();
        doc.put("ts", DateUtil.parse(new Date(), "yyyyMMddHHmm"));
        doc.put("pn", Long.valueOf(key.getIP()));
        long[] attrs=analyseResult.getAddAttrs();
        doc.put("ul", attrs[0]);
        doc.put("dl", attrs[1]);
        doc.put("ti", attrs[2]);
        doc.put("cn", attrs[3]);
        doc.put("ac",Integer.valueOf(analyseResult.getFixed()[0]));
        // getInnerResults() must hold at least six maps, taken in pairs: 0 and 1 go to da, 2 and 3
        // to aa, and 4 and 5 to spa. Each pair is concatenated into one list.
        HashMap[] innerAttr=analyseResult.getInnerResults();
        doc.put("da",InnerDocumentUtil.getInnerDa(innerAttr[0],innerAttr[1]));
        doc.put("aa",InnerDocumentUtil.getInnerAa(innerAttr[2],innerAttr[3]));
        doc.put("spa",InnerDocumentUtil.getInnerSpa(innerAttr[4],innerAttr[5]));

        // Unlike SPT, TD and TU, this handler sets no ttl field.
        return doc;
    }
}
