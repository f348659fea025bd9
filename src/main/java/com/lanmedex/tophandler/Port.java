/*
 * Keeps one PortStatus per port number and feeds incoming records into it. On a background timer
 * it turns all current statuses into Documents and inserts them into port_traffic through the
 * shared thread pool. putAndAnalyse and flushQueue both lock the portStatuses array, so a flush
 * takes a consistent set and clears it before new records are counted. The constructor connects to
 * the database first and then starts the flush thread.
 */
package com.lanmedex.tophandler;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.stat.PortStatus;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.util.DBUtil;
import com.lanmedex.util.LogUtil;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.bson.Document;

public class Port {
    /**
     * Indexed directly by port, so the port passed to putAndAnalyse must be between 0 and 65535,
     * or the array access throws.
     */
    private PortStatus[] portStatuses=new PortStatus[65536];
    private ThreadPoolExecutor executor;
    private MongoClient mongoClient;
    private MongoDatabase mongoDatabase;
    private MongoCollection<Document> mongoCollection;
    private int flushCount;
    private int flushPeriod=ConfigReader.FLUSH_PERIOD;

    public Port(ThreadPoolExecutor executor){
        this.executor=executor;
        try {
            connectDB();
        }catch(Exception e){
            LogUtil.error("Port_traffic connect db failed",e);
        }
        new QueueFlush().start();
    }

    public void putAndAnalyse(int port,long[] addAttr,String[] fixedAttr, Object[] innerKeys){
        synchronized (portStatuses){
            // After each flush every slot is null again, so a status is created on the first
            // record for a port in each interval.
            if(portStatuses[port]==null){
                portStatuses[port]=new PortStatus(port);
            }
            portStatuses[port].putAndAnalyse(addAttr, fixedAttr,innerKeys);
        }
    }

    class QueueFlush extends Thread{
        @Override
        public void run(){
            while(true){
                try {
                    // With a FLUSH_PERIOD of 5, the first flush comes after 5 seconds and every
                    // later one after 300 seconds; an interrupted sleep is printed and the flush
                    // still runs.
                    Thread.sleep(1000*flushPeriod);
                }catch(Exception e){
                    e.printStackTrace();
                }
                flushQueue();
            }
        }
    }

    private void flushQueue(){
        List<Document> docs=new ArrayList<>();
        synchronized (portStatuses){
            for (PortStatus portStatus: portStatuses) {
                if(portStatus!=null){
                    docs.add(portStatus.getDocument());
                }
            }
            // When no port has been seen since the last flush, nothing is counted or inserted.
            if(docs.size()<=0){
                return;
            }
            RunTimeStatus.updateTableCount("port_traffic",docs.size());
            try {
                // The insert runs on a pool thread. If the constructor's connect failed,
                // mongoCollection is null and the insert throws, so the catch below retries the
                // connection for the next batch.
                executor.execute(() -> {
                    try {
                        mongoCollection.insertMany(docs);
                    }catch(Exception e) {
                        LogUtil.error("Port_traffic insert db failed", e);
                        try {
                            // On a failed insert the client, if any, is closed and recreated; a
                            // failed reconnect is ignored and the batch is lost.
                            if(mongoClient!=null){
                                mongoClient.close();
                            }
                            connectDB();
                        } catch (Exception e1) {
                        }
                    } finally {
                        docs.clear();
                    }
                });
                flushCount++;
                if(flushCount==1){
                    // after the first flush, flush sixty times less often
                    flushPeriod*=60;
                }
            }catch (Exception e) {
                LogUtil.error("thread pool is full now, please make thread size bigger",e);
            }
            // Statuses are cleared even when the pool refused the task, so each interval starts
            // counting from zero.
            Arrays.fill(portStatuses,null);
        }
    }

    public void connectDB() throws Exception {
        mongoClient= DBUtil.getMongoClient();
        mongoDatabase=mongoClient.getDatabase(ConfigReader.MONGO_DB_NAME);
        mongoCollection=mongoDatabase.getCollection("port_traffic");
    }
}
