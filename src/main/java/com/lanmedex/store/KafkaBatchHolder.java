/*
 * Collects one batch of messages for a Kafka topic named after the table and sends the batch in a
 * single producer call.
 */
package com.lanmedex.store;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.disruptor.MessageEvent;
import com.lanmedex.util.LogUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;

public class KafkaBatchHolder extends BatchHolder{

	private List<KeyedMessage<String, String>> messages = new ArrayList<KeyedMessage<String, String>>();
	
	private Producer<String,String> producer;
	
	public KafkaBatchHolder(String tableName,Producer<String,String> producer){
		super(tableName, ConfigReader.ES_BATCH);
		this.producer = producer;
	}
	
	@Override
	protected void addBatch0(MessageEvent insertMessage) throws SQLException {
		// The table name is the topic and the message's JSON is the payload.
		KeyedMessage<String, String> data =(new KeyedMessage<String, String>(tableName, insertMessage.getJsonMsg()));
		messages.add(data);
	}

	@Override
	public void executeBatch() throws SQLException {
		// An empty batch sends nothing.
		if(messages.size()<=0){
			return;
		}
		try{
			producer.send(messages);
		}catch(Exception e){
			LogUtil.error("kafka insert failed cause: "+e.getMessage());
			// The failure is rethrown as SQLException so the insert thread counts it. The finally
			// block clears the batch on success and failure alike, so failed messages are not
			// resent.
			throw new SQLException(e);
		}finally{
			clearBatch();
		}
	}

	@Override
	public void release() {
		
	}

	@Override
	public void clearBatch() {
		messages.clear();
	}

}
