/*
 * Writes batches to MongoDB over one client built from the configured server list and a single
 * SCRAM-SHA-1 credential. Each holder gets the collection named after its table from the shared
 * database handle. Liveness is checked by counting the keep_aline collection, so a failing round
 * trip there reports the link down. Release closes the client and nulls the handles, and the next
 * connect builds them again.
 */
package com.lanmedex.store;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.config.MongoAddr;
import com.mongodb.MongoClient;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class MongoInsertProcessor extends InsertProcessor {
	
	private MongoClient mongoClient;

	private MongoDatabase database;
	
	MongoCollection<Document> keepAlineCollection ;
	
	public MongoInsertProcessor(int id) {
		super(id);
	}

	@Override
	protected BatchHolder createBatchHolder(String tabName) {
		MongoCollection<Document> collection = database.getCollection(tabName);
		return new MongoBatchHolder(tabName,collection);
	}
	
	@Override
	protected void release(){
		// Errors on close are ignored so the handles are always nulled.
		try{
			if(mongoClient!=null)
			mongoClient.close();
		}catch(Exception e){
		}
		database=null;
		mongoClient = null;
	}

	@Override
	public boolean connect() {
		try{
			List<ServerAddress> addrs = new ArrayList<ServerAddress>();
	    	// One ServerAddress per configured host and port.
	    	for(MongoAddr ma:ConfigReader.MONGO_ADDRS){
	    		addrs.add(new ServerAddress(ma.getHost(), ma.getPort()));
	    	}
	    	// The user authenticates against the configured database name, which is also the
	    	// database written to.
	    	MongoCredential mongoCredential = MongoCredential.createScramSha1Credential(ConfigReader.MONGO_USER, ConfigReader.MONGO_DB_NAME, ConfigReader.MONGO_PASS.toCharArray());
	    	List<MongoCredential> credentials = new ArrayList<MongoCredential>();
	    	credentials.add(mongoCredential);
	    	mongoClient = new MongoClient(addrs,credentials);
	    	database = mongoClient.getDatabase(ConfigReader.MONGO_DB_NAME);
	    	keepAlineCollection = database.getCollection("keep_aline");	    	
		}catch(Exception e){
			System.out.println("mongo insert-"+id+ "connect database fail! cause: " + e.getMessage());
			setConnected(false);
			return false;
		}
		// Building the client does not prove the server is reachable; this call, which reads the
		// first collection name from the server, is the check that counts as connected.
		try {
			database.listCollectionNames().first();
			System.out.println("mongo insert-"+id+ " connect database success!");
			setConnected(true);
			return true;
		} catch (Exception e) {
			// The client built above is closed so a failed check leaves no open client behind.
			mongoClient.close();
			setConnected(false);
			System.out.println("mongo insert-"+id+ "connect database fail! cause: " + e.getMessage());
			return false;
		}
	}

	@Override
	protected boolean keepAline() {
		try{
			// The count is a cheap server round trip, and any exception from it means the link is
			// down.
			keepAlineCollection.count();
			return true;
		}catch(Exception e){
			return false;
		}
	}

}
