/*
 * Handler for the top_user collection. Each IPKey becomes one Document with a per-minute ts, sip,
 * flag, four counters, the first inner map as pa, and a ttl Date.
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

public class TU extends AbstructHandler {

    public TU(ThreadPoolExecutor executor){
        super("top_user", ConfigReader.FLUSH_PERIOD);
        this.threadPool=executor;
        topCollection = new TopCollection(this, 1000);
    }

    @Override
    public void flushQueue(){
        // Pushes with ConfigReader.CYCLE_PUSH, as SPT, TD and TP do.
        topCollection.pushResultMap(ConfigReader.CYCLE_PUSH);
    }

    @Override
    protected Document getDocument(IPKey key, AnalyseResult analyseResult) {
        Document doc=new Document();
        doc.put("ts", DateUtil.parse(new Date(), "yyyyMMddHHmm"));
        // sip is the key's IP converted with Long.valueOf, as pn and dip are elsewhere;
        // getAddAttrs() must have at least four elements.
        doc.put("sip", Long.valueOf(key.getIP()));
        doc.put("flag", key.getFlag());
        long[] attrs=analyseResult.getAddAttrs();
        doc.put("ul", attrs[0]);
        doc.put("dl", attrs[1]);
        doc.put("ti", attrs[2]);
        doc.put("cn", attrs[3]);

        HashMap[] innerAttr=analyseResult.getInnerResults();
        doc.put("pa",InnerDocumentUtil.getInnerPa(innerAttr[0]));
        doc.put("ttl",new Date());
        return doc;
    }
}
