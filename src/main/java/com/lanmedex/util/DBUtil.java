/*
 * Builds MongoDB and Elasticsearch clients from ConfigReader settings and makes sure the daily
 * Elasticsearch index exists. Mongo clients use every configured address and one credential, and
 * are tested with a server command before they are returned; reconnectDB replaces an old client
 * with a new one. checkIndexForES runs under the class lock and creates "nbas_nest_" plus the
 * given day unless latestIndexDate already holds that day. createIndexForES opens its own
 * transport client and records the current day in latestIndexDate once the index exists.
 */
package com.lanmedex.util;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.config.MongoAddr;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bson.Document;
import org.elasticsearch.action.admin.indices.mapping.put.PutMappingRequest;
import org.elasticsearch.client.Requests;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.indices.IndexAlreadyExistsException;

public class DBUtil {

    /**
     * Adds the parsed document, minus its "tn" key, to the caller's batch. Any parse failure is
     * rethrown wrapped in SQLException and leaves the list unchanged.
     */
    public static void fillBatchForMongo(String jsonString, List<Document> documents)
            throws SQLException {

        try {
            Document doc = Document.parse(jsonString);
            doc.remove("tn");
            documents.add(doc);
        }
        catch (Exception e) {
            throw new SQLException(e);
        }
    }


    public static MongoClient getMongoClient()
            throws Exception {

        List<ServerAddress> addrs = new ArrayList<ServerAddress>();
        for (MongoAddr ma : ConfigReader.MONGO_ADDRS) {
            addrs.add(new ServerAddress(ma.getHost(), ma.getPort()));
        }

        // MONGO_DB_NAME is also the authentication database for the single SCRAM-SHA-1 credential.
        MongoCredential credential = MongoCredential.createScramSha1Credential(ConfigReader.MONGO_USER, ConfigReader.MONGO_DB_NAME, ConfigReader.MONGO_PASS.toCharArray());
        List<MongoCredential> credentials = new ArrayList<MongoCredential>();
        credentials.add(credential);

        MongoClient client = new MongoClient(addrs, credentials);

        try {
            // The client connects lazily, so this fsync command forces a round trip and makes
            // unreachable servers or rejected credentials fail here.
            client.fsync(false);
            return client;
        }
        catch (Exception e) {
            // The client is closed before the exception leaves, so a failed connect keeps no pool.
            client.close();
            throw new Exception(e);
        }
    }

    /**
     * Errors from closing the old client are ignored so that a broken client never blocks its
     * replacement. Callers must keep the returned client, because reassigning the parameter does
     * not change their reference.
     */
    public static MongoClient reconnectDB(MongoClient client)
            throws Exception {
        try {
            if (null != client) {
                client.close();
            }
        }
        catch (Exception e) {
        }

        client = DBUtil.getMongoClient();
        return client;
    }
    
    public static TransportClient getESClient() throws UnknownHostException{
        int nodes = ConfigReader.ES_ADDRS.size();
        InetSocketTransportAddress[] addrs = new InetSocketTransportAddress[nodes];
        for(int i = 0;i<nodes;i++){
            String esAddr = ConfigReader.ES_ADDRS.get(i);
            // Each ES_ADDRS entry must be "host:port"; for example, "esnode:9300" gives host
            // "esnode" and port 9300. The host is resolved by name, so an unknown host throws
            // UnknownHostException.
            String host = esAddr.split(":")[0];
            int port = Integer.valueOf(esAddr.split(":")[1]);
            InetSocketTransportAddress address = new InetSocketTransportAddress(InetAddress.getByName(host), port);
            addrs[i] = address;                  
        }
        Settings settings = Settings.settingsBuilder().put("cluster.name",  "application").build();
        return TransportClient.builder().settings(settings).build().addTransportAddresses(addrs);
    }
    
    /**
     * Last day, in yyyy-MM-dd form, for which the index was found or created. It is volatile so
     * that readers see writes made by createIndexForES.
     */
    static volatile String latestIndexDate = null; 
    public static synchronized void checkIndexForES(String indexDate){
    	if(null==latestIndexDate||!indexDate.equals(latestIndexDate)){
    		try {
				createIndexForES("nbas_nest_"+indexDate);
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Opens a fresh client per call and closes it on every exit.
     */
    public static void createIndexForES(String indexName) throws UnknownHostException, IOException{
        TransportClient client = getESClient();
        
        try {
            client.admin().indices()
                    .prepareCreate(indexName).execute().actionGet();
        }
        catch (IndexAlreadyExistsException e) {
            LogUtil.info("index[" + indexName + "] already exists");
            latestIndexDate = DateUtil.currentDay();
            client.close();
            return ;
        }
        catch (RuntimeException e) {
            client.close();
            throw e;
        }

        Iterator<Map.Entry<String, String>> iter = ConfigReader.ES_MAPPINGS
                .entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, String> mappingEntry = iter.next();
            
            String typeName = mappingEntry.getKey();
            String mappingJson = mappingEntry.getValue();
            try {
                PutMappingRequest pmr = Requests.putMappingRequest(indexName)
                        .type(typeName).source(mappingJson);
                client.admin().indices()
                        .putMapping(pmr).actionGet();

            }
            catch (Exception e) {
                if (e instanceof IllegalArgumentException) {
                    LogUtil.error("Create Mappings ERROR: mapping type conflict:"
                            + e.getMessage());
                }
                else {
                    LogUtil.error("Create Mappings ERROR: unknown exception, cause: "
                            + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
        latestIndexDate = DateUtil.currentDay();
        client.close();
        
    }
}
