/*
 * Writes batches to Kafka through one producer that connect builds and every holder shares.
 * Because keepAline always returns true, insert errors never mark this processor disconnected.
 */
package com.lanmedex.store;

import java.util.Properties;

import kafka.javaapi.producer.Producer;
import kafka.producer.ProducerConfig;

public class KafkaInsertProcessor extends InsertProcessor {

	private Producer<String,String> producer;
	
	public KafkaInsertProcessor(int id) {
		super(id);
	}

	@Override
	protected BatchHolder createBatchHolder(String tabName) {
		return new KafkaBatchHolder(tabName,producer);
	}
	
	@Override
	protected void release(){
	}

	@Override
	public boolean connect() {
		try{
			Properties props = new Properties();
			// Messages are encoded as strings, and acks set to 1 makes each send wait for the
			// partition leader's acknowledgement.
			props.put("serializer.class", "kafka.serializer.StringEncoder");
	        props.put("request.required.acks", "1");
	        ProducerConfig config = new ProducerConfig(props);
		    producer = new Producer<String,String>(config);
			setConnected(true);
			System.out.println("kafka insert"+id+"connect succeed!");
		} catch (Exception e) {
			System.out.println("kafka insert"+id+"connect failed!");
			setConnected(false);
			return false;
		}
		return true;
	}

	@Override
	protected boolean keepAline() {
		return true;
	}
}
