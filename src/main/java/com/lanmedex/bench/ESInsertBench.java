/*
 * Times bulk indexing of one JSON document into the Elasticsearch index es_benchmark. main loads
 * the configuration first, because the constructor connects through DBUtil at once. It then reads
 * the first line of etc/lua_all, indexes that text repeatedly through insertBatch, prints the
 * elapsed milliseconds and closes the client.
 */
package com.lanmedex.bench;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.util.DBUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.UnknownHostException;

import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;

public class ESInsertBench {
	private TransportClient client;

	public ESInsertBench() {
		this.connect();
	}

	/***
	 * 连接到指定集群
	 */
	public void connect() {

		try {
			// the es addrs of etc/traffic-config.xml
			this.client = DBUtil.getESClient();

			this.client.listedNodes();
		} catch (UnknownHostException e) {
		}

	}

	/***
	 * 建立索引
	 * 
	 * @param indexName
	 *            索引名称
	 */
	public void createIndex(String indexName) {
		this.client.admin().indices().prepareCreate(indexName).execute().actionGet();
	}
	
	public void insertOne(String json,String typeName){
		// Sends one index request per pass and waits on each response, so the run makes 1,000,000
		// sequential round trips with the same document.
		for(int i=0;i<1000000;i++){
			client.prepareIndex("es_benchmark", typeName).setSource(json).execute().actionGet();
		}
	}
	
	public void insertBatch(String json,String typeName){
		BulkRequestBuilder bulkReq = this.client.prepareBulk();
		int count=0;
		// With 10000 passes and a flush threshold of 10000, count reaches the threshold only on
		// the last add, so exactly one bulk request of 10000 documents is sent and the fresh
		// builder made after it stays empty.
		for(int i=0;i<10000;i++){
			bulkReq.add(client.prepareIndex("es_benchmark", typeName).setSource(json));
			count++;
			if(count>=10000){
				bulkReq.get();
				count=0;
				bulkReq=this.client.prepareBulk();
			}
		}
	}

	public static void main(String[] args) throws IOException {
		
		ConfigReader.configInit();
		ESInsertBench esBench= new ESInsertBench();
		
		InputStreamReader in = new InputStreamReader(new FileInputStream(new File("etc/lua_all")));
		BufferedReader br = new BufferedReader(in);
		// Only the first line is read, so the whole document must sit on one line.
		String line = br.readLine();
		br.close();
		
		// The timing covers insertBatch only, not configuration, connection or file reading.
		long start = System.currentTimeMillis();
		esBench.insertBatch(line,"14_1_lua");
		System.out.println("need-->"+(System.currentTimeMillis()-start));
		esBench.client.close();
	}
}
