/*
 * Handler for the traffic_destination collection, wired like the other top handlers with the
 * shared pool and a TopCollection built with 1000. getDocument turns each destination key and its
 * result into one Document stamped to the minute.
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

public class TD extends AbstructHandler {

    public TD(ThreadPoolExecutor executor){
        super("traffic_destination", ConfigReader.FLUSH_PERIOD);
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
        doc.put("dip", Long.valueOf(key.getIP()));
        doc.put("flag", key.getFlag());
        doc.put("ul", analyseResult.getAddAttrs()[0]);
        doc.put("dl", analyseResult.getAddAttrs()[1]);
        // spn and an come from the second and third fixed attributes, so getFixed() needs at least
        // three elements.
        doc.put("spn", analyseResult.getFixed()[1]);
        doc.put("an", analyseResult.getFixed()[2]);

        HashMap[] innerAttr=analyseResult.getInnerResults();
        // Only the first inner map is embedded, as pa.
        doc.put("pa",InnerDocumentUtil.getInnerPa(innerAttr[0]));
        doc.put("ttl",new Date());
        return doc;
    }
}
