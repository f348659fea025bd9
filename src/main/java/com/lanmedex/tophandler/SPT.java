/*
 * Handler for the spn_traffic collection. It sets the inherited pool and a TopCollection built
 * with 1000, and turns each IPKey into one Document with a per-minute ts, spn, flag, counters and
 * the first inner map as pa.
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

public class SPT extends AbstructHandler{

    public SPT(ThreadPoolExecutor executor){
        super("spn_traffic", ConfigReader.FLUSH_PERIOD);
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
        doc.put("spn", key.getIP());
        doc.put("flag", key.getFlag());
        long[] attrs=analyseResult.getAddAttrs();
        doc.put("ul", attrs[0]);
        doc.put("dl", attrs[1]);
        // cn takes attrs[3]; attrs[2] is not stored at this level, though getInnerPa still writes
        // it as pti in each pa entry.
        doc.put("cn", attrs[3]);

        HashMap[] innerAttr=analyseResult.getInnerResults();
        doc.put("pa",InnerDocumentUtil.getInnerPa(innerAttr[0]));
        doc.put("ttl",new Date());
        return doc;
    }
}
