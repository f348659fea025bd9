/*
 * Gathers one table's messages into an Elasticsearch bulk request on the shared transport client,
 * writing to a per-day index. executeBatch runs the request synchronously and throws SQLException
 * on any failure, with the success count zeroed. The request is dropped after each execution.
 */
package com.lanmedex.store;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.disruptor.MessageEvent;
import com.lanmedex.util.DBUtil;
import com.lanmedex.util.DateUtil;
import com.lanmedex.util.LogUtil;

import java.sql.SQLException;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.client.transport.TransportClient;

public class ESBatchHolder extends BatchHolder{
	private TransportClient client;
	private BulkRequestBuilder bulkRequest;
	private String indexName;
	
	public ESBatchHolder(String type,TransportClient client) {
		// The table name becomes the document type, and ConfigReader.ES_BATCH sets the batch size.
		super(type,ConfigReader.ES_BATCH);
		this.client=client;
		bulkRequest=client.prepareBulk();
		String currentDate=DateUtil.currentDay();
		DBUtil.checkIndexForES(currentDate);
		// The index name is fixed when the holder is built, so a holder keeps writing to the day
		// it was created on.
		indexName="nbas_nest_"+currentDate;
	}

	@Override
	protected void addBatch0(MessageEvent insertMessage) throws SQLException {
		bulkRequest.add(client.prepareIndex(indexName, tableName)
            .setSource(insertMessage.getJsonMsg()));
	}

	@Override
	public void executeBatch() throws SQLException{
		try {
			// actionGet blocks until the bulk call returns.
			BulkResponse bulkResponse = bulkRequest.execute().actionGet();
			 if (bulkResponse.hasFailures()) {
			    	LogUtil.error("ES insert batch failed cause: "+bulkResponse.buildFailureMessage());
			    	insertSuccessCount=0;
			    	// This SQLException is caught again below and rethrown as a new one, so both
			    	// failure paths zero the success count.
			    	throw new SQLException(bulkResponse.buildFailureMessage());
			  }
		} catch (Exception e) {
			insertSuccessCount=0;
			e.printStackTrace();
			throw new SQLException(e.getMessage());
		}finally{
			clearBatch();
		}
		
	}

	@Override
	public void release() {
	
	}

	@Override
	public void clearBatch() {
		bulkRequest=null;
	}
}
