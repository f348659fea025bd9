/*
 * Manual check of the Mongo setup: loads the configuration, connects through DBUtil, and inserts
 * one document with a name and a count of 1 into the "updatetest" collection.
 */
package com.lanmedex.util;

import com.lanmedex.config.ConfigReader;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

public class MongoTest {

	public static void main(String[] args) throws Exception {
		// Must run before getMongoClient, which reads the static connection settings that
		// ConfigReader fills.
		ConfigReader.configInit();
		MongoClient mongoClient = DBUtil.getMongoClient();
		MongoDatabase mongoDatabase = mongoClient.getDatabase(ConfigReader.MONGO_DB_NAME);
		MongoCollection<Document> mongoCollection = mongoDatabase.getCollection("updatetest");
		Document doc =  new Document();
		doc.append("name", "gx");
		doc.append("count", 1);
		mongoCollection.insertOne(doc);
		Document condition = new Document();
		condition.append("name", "gx");
		Document updateAttr = new Document();
		updateAttr.append("count", 1);
		
	}

}
