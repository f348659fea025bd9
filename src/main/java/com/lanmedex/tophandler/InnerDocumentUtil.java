/*
 * Turns maps keyed by IPKey with AnalyseResult values into lists of BSON Documents, which the
 * handlers in this package embed as sub-arrays of their records. Each method walks every varargs
 * map in argument order. For every entry it builds one Document from the key's IP, plus the flag
 * except in getInnerPa, and the leading counters of getAddAttrs().
 */
package com.lanmedex.tophandler;

import com.lanmedex.queue.top.newtop.AnalyseResult;
import com.lanmedex.stat.IPKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;

public class InnerDocumentUtil {

    /**
     * Each entry becomes one Document with pn, four counters and ac. Maps are concatenated, not
     * merged, so a key present in two maps yields two Documents, and passing no maps gives an
     * empty list; getAddAttrs() needs at least four elements.
     */
    public static List<Document> getInnerPa(HashMap... paHashMapSet){
        List<Document> pa=new ArrayList<>();
        for (HashMap hs: paHashMapSet
        ) {
            Iterator it=hs.entrySet().iterator();
            while(it.hasNext()){
                Document innerPa=new Document();
                // These are raw casts: a key that is not an IPKey, or a value that is not an
                // AnalyseResult, throws ClassCastException here.
                Map.Entry< Object, Object> innerEntry =(Map.Entry)it.next();
                IPKey innerKey=(IPKey)innerEntry.getKey();
                AnalyseResult innerItem=(AnalyseResult)innerEntry.getValue();
                long[] attrs=innerItem.getAddAttrs();
                innerPa.put("pn",Long.valueOf(innerKey.getIP()));
                innerPa.put("pul",attrs[0]);
                innerPa.put("pdl",attrs[1]);
                innerPa.put("pti",attrs[2]);
                innerPa.put("pcn",attrs[3]);
                // getFixed()[0] has to be accepted by Integer.valueOf; otherwise the exception
                // leaves the method and no list is returned.
                innerPa.put("ac",Integer.valueOf(innerItem.getFixed()[0]));
                pa.add(innerPa);
            }
        }
        return pa;
    }

    /**
     * Like getInnerPa, but under spn with the key's flag and only the first three counters, so
     * getAddAttrs() needs three elements; getIP() is stored unconverted here, while pn and dip go
     * through Long.valueOf.
     */
    public static List<Document> getInnerSpa(HashMap... spaHashMapSet){
        List<Document> spa=new ArrayList<>();
        for (HashMap hs: spaHashMapSet
        ) {
            Iterator it=hs.entrySet().iterator();
            while(it.hasNext()){
                Document innerSpa=new Document();
                Map.Entry< Object, Object> innerEntry =(Map.Entry)it.next();
                IPKey innerKey=(IPKey)innerEntry.getKey();
                AnalyseResult innerItem=(AnalyseResult)innerEntry.getValue();
                innerSpa.put("spn",innerKey.getIP());
                innerSpa.put("flag",innerKey.getFlag());
                innerSpa.put("spul",innerItem.getAddAttrs()[0]);
                innerSpa.put("spdl",innerItem.getAddAttrs()[1]);
                innerSpa.put("spti",innerItem.getAddAttrs()[2]);
                spa.add(innerSpa);
            }
        }
        return spa;
    }

    /**
     * Same shape as getInnerSpa, with the keys an, aul, adl and ati; TP passes it the third and
     * fourth inner maps together.
     */
    public static List<Document> getInnerAa(HashMap... aaHashMapSet){
        List<Document> aa=new ArrayList<>();
        for (HashMap hs: aaHashMapSet
        ) {
            Iterator it=hs.entrySet().iterator();
            while(it.hasNext()){
                Document innerAa=new Document();
                Map.Entry< Object, Object> innerEntry =(Map.Entry)it.next();
                IPKey innerKey=(IPKey)innerEntry.getKey();
                AnalyseResult innerItem=(AnalyseResult)innerEntry.getValue();
                innerAa.put("an",innerKey.getIP());
                innerAa.put("flag",innerKey.getFlag());
                innerAa.put("aul",innerItem.getAddAttrs()[0]);
                innerAa.put("adl",innerItem.getAddAttrs()[1]);
                innerAa.put("ati",innerItem.getAddAttrs()[2]);
                aa.add(innerAa);
            }
        }
        return aa;
    }

    /**
     * Four counters as in getInnerPa, plus the key's flag, under dip; within each map the order
     * follows HashMap iteration and is not sorted.
     */
    public static List<Document> getInnerDa(HashMap... daHashMapSet){
        List<Document> da=new ArrayList<>();
        for (HashMap hs: daHashMapSet
        ) {
            Iterator it=hs.entrySet().iterator();
            while(it.hasNext()){
                Document innerDip=new Document();
                Map.Entry< Object, Object> innerEntry =(Map.Entry)it.next();
                IPKey innerKey=(IPKey)innerEntry.getKey();
                AnalyseResult innerItem=(AnalyseResult)innerEntry.getValue();
                innerDip.put("dip",Long.valueOf(innerKey.getIP()));
                innerDip.put("flag",innerKey.getFlag());
                long[] attrs=innerItem.getAddAttrs();
                innerDip.put("dul",attrs[0]);
                innerDip.put("ddl",attrs[1]);
                innerDip.put("dti",attrs[2]);
                innerDip.put("dcn",attrs[3]);
                da.add(innerDip);
            }
        }
        return da;
    }
}
