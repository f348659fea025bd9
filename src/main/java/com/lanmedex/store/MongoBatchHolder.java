/*
 * Gathers documents for one MongoDB collection and inserts them in one insertMany call with
 * document validation bypassed.
 */
package com.lanmedex.store;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.disruptor.MessageEvent;
import com.lanmedex.util.DBUtil;
import com.lanmedex.util.LogUtil;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.InsertManyOptions;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class MongoBatchHolder extends BatchHolder{

	private MongoCollection<Document> mongoCollection;
	
	private List<Document> documents = new ArrayList<Document>();
	
	public MongoBatchHolder(String collectionName,MongoCollection<Document> mongoCollection){
		super(collectionName, ConfigReader.MONGO_BATCH);
		this.mongoCollection = mongoCollection;
	}
	
	@Override
	protected void addBatch0(MessageEvent insertMessage) throws SQLException {
		// Documents for this message are added to the list through DBUtil.fillBatchForMongo.
		DBUtil.fillBatchForMongo(insertMessage.getJsonMsg(),documents);
	}

	@Override
	public void executeBatch() throws SQLException {
		try{
			if(documents.size()<=0){
				// An empty batch reports zero successes without a round trip.
				insertSuccessCount = 0;
				return;
			}
			mongoCollection.insertMany(documents, new InsertManyOptions().bypassDocumentValidation(true));
		}catch(Exception e){
			// On failure the success count is zeroed, the batch size is logged and the error is
			// rethrown as SQLException. The finally block clears the list either way.
			insertSuccessCount = 0 ;
			LogUtil.error("Exception occer :"+e+","+batchCount+" json will be dump!\r\n");
			throw new SQLException(e);
		}finally{
			clearBatch();
		}
	}

	@Override
	public void release() {
		// References are dropped after clearing, so the holder cannot be used after release.
		documents.clear();
		documents=null;
		mongoCollection=null;
	}

	@Override
	public void clearBatch() {
		documents.clear();
	}

}
