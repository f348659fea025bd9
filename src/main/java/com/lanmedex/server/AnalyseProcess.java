/*
 * Worker loop that takes JSON flow records from a shared LoopQueue, pulls out their addresses,
 * ports, byte counts and lookup labels, and feeds the same attribute array to each statistics
 * handler enabled in ConfigReader. Handlers are built in the constructor under the same flags that
 * run tests later, so a disabled output is never constructed or called. Each record becomes one or
 * more IPKey values, usually a source-side key with flag 0 and a destination-side key with flag 1.
 * Errors are logged per record and the loop moves on to the next.
 */
package com.lanmedex.server;

import com.alibaba.fastjson.JSONObject;
import com.lanmedex.config.ConfigReader;
import com.lanmedex.queue.LoopQueue;
import com.lanmedex.stat.IPKey;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.tophandler.AT;
import com.lanmedex.tophandler.CT;
import com.lanmedex.tophandler.DT;
import com.lanmedex.tophandler.Port;
import com.lanmedex.tophandler.SPT;
import com.lanmedex.tophandler.TD;
import com.lanmedex.tophandler.TP;
import com.lanmedex.tophandler.TS;
import com.lanmedex.tophandler.TU;
import com.lanmedex.util.LogUtil;

import java.util.concurrent.ThreadPoolExecutor;

public class AnalyseProcess implements Runnable {
    /**
     * Shared with the producers; remove returns null when it is empty, which run handles by
     * polling.
     */
    private LoopQueue<JSONObject> analyseBuffer;
    private Port pt;
    private TS ts;
    private DT dt;
    private TP tp;
    private TU tu;
    private TD td;
    private AT at;
    private SPT spt;
    private CT ct;

    /**
     * A handler field stays null when its flag is off, so run must check the same flags before
     * each call.
     */
    public AnalyseProcess(LoopQueue<JSONObject> analyseBuffer, ThreadPoolExecutor threadPool) {
        this.analyseBuffer = analyseBuffer;
        if (ConfigReader.port_traffic) {
            pt = new Port(threadPool);
        }
        if (ConfigReader.traffic_stat) {
            ts = new TS(threadPool);
        }
        if (ConfigReader.dns_traffic) {
            dt = new DT(threadPool);
        }
        if (ConfigReader.top_protocol) {
            tp = new TP(threadPool);
        }
        if (ConfigReader.top_user) {
            tu = new TU(threadPool);
        }
        if (ConfigReader.traffic_destination) {
            td = new TD(threadPool);
        }
        if (ConfigReader.area_traffic) {
            at = new AT(threadPool);
        }
        if (ConfigReader.spn_traffic) {
            spt = new SPT(threadPool);
        }
        if (ConfigReader.country_traffic) {
            ct = new CT(threadPool);
        }

        LogUtil.info("one AnalyseProcess start!");
    }

    @Override
    public void run() {
        JSONObject jo = null;
        while (true) {

            jo = analyseBuffer.remove();
            // An empty queue is polled again after 1 ms instead of blocking. An interrupted sleep
            // ends the worker, with the thread's interrupt status set again.
            if (null == jo) {
                try {
                    Thread.sleep(1);     //1毫秒后再去轮询
                    continue;
                } catch (InterruptedException e) {
                    LogUtil.error("thread sleep exception", e);
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // Publishes the remaining backlog after each take for the status view.
            RunTimeStatus.analyseBuffer = analyseBuffer.size();
            try {
                // A missing string field gives null from fastjson, so the trim or equals call
                // throws and the outer catch skips the whole record.
                String tableName = jo.getString("tn");
                String sarea = jo.getString("saddr").trim();
                String darea = jo.getString("daddr").trim();  //目的地址（或者源）地理位置
                // Empty labels are replaced by one fixed fallback string so that records without a
                // lookup result still group under a single key.
                sarea = sarea.length() == 0 ? "\ufffd\ufffd\ufffd\ufffd" : sarea;
                darea = darea.length() == 0 ? "\ufffd\ufffd\ufffd\ufffd" : darea;
                String sspn = jo.getString("sisp").trim();
                String dspn = jo.getString("disp").trim();  //目的地址（或者源）运营商
                sspn = sspn.length() == 0 ? "\ufffd\ufffd\ufffd\ufffd" : sspn;
                dspn = dspn.length() == 0 ? "\ufffd\ufffd\ufffd\ufffd" : dspn;
                String scountry = jo.getString("sc").trim();
                String dcountry = jo.getString("dc").trim();  //目的地址（或者源）国家
                scountry = scountry.length() == 0 ? "\ufffd\ufffd\ufffd\ufffd" : scountry;
                dcountry = dcountry.length() == 0 ? "\ufffd\ufffd\ufffd\ufffd" : dcountry;
                // fastjson's getIntValue and getLongValue give 0 for missing fields.
                int sport = jo.getIntValue("sp");
                int dport = jo.getIntValue("dp");
                String shost = jo.getString("sip");
                String dhost = jo.getString("dip");
                long ubn = jo.getLongValue("ubn");
                long dbn = jo.getLongValue("dbn");
                long cont = jo.getLongValue("cont");
                // Each record adds 1 to the cn slot, so the summed value is the record count.
                long cn = 1; //初始就是 1， 直接初始化
                int appClass = jo.getIntValue("ac");
                String aID = jo.getString("aid");
                // Slot order is ubn, dbn, cont, cn; every handler below receives this same array.
                long[] addAttr = new long[]{ubn, dbn, cont, cn};
                IPKey protocolKey = new IPKey(aID, 0);   //根据协议分类
                String[] fixedAttr = new String[]{String.valueOf(appClass)};
                if (ConfigReader.traffic_stat) {
                    ts.putAndAnalyse(protocolKey, addAttr, fixedAttr);
                }
                if (ConfigReader.dns_traffic && tableName.equals("dbasic")) {
                    // A port of 53 marks the host with flag 1, any other port with 0; the source
                    // and destination sides are checked separately.
                    if (sport == 53) {
                        dt.putAndAnalyse(new IPKey(shost, 1), addAttr, new String[]{sarea, sspn});  // 1 表示 dns 服务器
                    } else {
                        dt.putAndAnalyse(new IPKey(shost, 0), addAttr, new String[]{sarea, sspn});// 0 表示非 dns 服务器
                    }
                    if (dport == 53) {
                        dt.putAndAnalyse(new IPKey(dhost, 1), addAttr, new String[]{darea, dspn});
                    } else {
                        dt.putAndAnalyse(new IPKey(dhost, 0), addAttr, new String[]{darea, dspn});
                    }
                }

                if (ConfigReader.top_protocol) {
                    // Six inner keys under the protocol: host, area and operator, each with flag 0
                    // for the source side and 1 for the destination side.
                    IPKey[] innerkeys = {new IPKey(shost, 0), new IPKey(dhost, 1), new IPKey(sarea, 0),
                            new IPKey(darea, 1), new IPKey(sspn, 0), new IPKey(dspn, 1)};  //临时变量
                    tp.putAndAnalyse(protocolKey, addAttr, fixedAttr, innerkeys);
                }

                if (ConfigReader.top_user) {
                    // Has its own try, so a top_user failure does not stop the handlers below; a
                    // failure in any other handler skips the rest of the record.
                    try {
                        tu.putAndAnalyse(new IPKey(shost, 0), addAttr, fixedAttr, new IPKey[]{protocolKey}); //临时变量
                        tu.putAndAnalyse(new IPKey(dhost, 1), addAttr, fixedAttr, new IPKey[]{protocolKey});
                    } catch (Exception e) {
                        LogUtil.error("unexcepted error at top_user cause" + e.getMessage(), e);
                    }
                }

                if (ConfigReader.traffic_destination) {
                    // Each host carries the other side's operator and area as fixed attributes.
                    td.putAndAnalyse(new IPKey(shost, 0), addAttr, new String[]{String.valueOf(appClass), dspn, darea}, new IPKey[]{protocolKey}); //临时变量
                    td.putAndAnalyse(new IPKey(dhost, 1), addAttr, new String[]{String.valueOf(appClass), sspn, sarea}, new IPKey[]{protocolKey});
                }


                if (ConfigReader.port_traffic) {
                    // Keyed by the source port only.
                    pt.putAndAnalyse(sport, addAttr, fixedAttr, new IPKey[]{protocolKey});  //临时变量
                }

                if (ConfigReader.area_traffic) {
                    at.putAndAnalyse(new IPKey(sarea, 0), addAttr, fixedAttr, new IPKey[]{protocolKey});  //临时变量
                    at.putAndAnalyse(new IPKey(darea, 1), addAttr, fixedAttr, new IPKey[]{protocolKey});
                }

                if (ConfigReader.spn_traffic) {
                    spt.putAndAnalyse(new IPKey(sspn, 0), addAttr, fixedAttr, new IPKey[]{protocolKey});  //临时变量
                    spt.putAndAnalyse(new IPKey(dspn, 1), addAttr, fixedAttr, new IPKey[]{protocolKey});
                }

                if (ConfigReader.country_traffic) {
                    ct.putAndAnalyse(new IPKey(scountry, 0), addAttr, fixedAttr, new IPKey[]{protocolKey});  //临时变量
                    ct.putAndAnalyse(new IPKey(dcountry, 1), addAttr, fixedAttr, new IPKey[]{protocolKey});
                }


            } catch (Exception e) {
                // Logs and continues with the next record, so one bad record does not stop the
                // worker.
                e.printStackTrace();
                LogUtil.error("analyse error" + e.getMessage(), e);
            }

        }


    }
}
