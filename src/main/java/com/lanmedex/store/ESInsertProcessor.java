/*
 * Manages one Elasticsearch transport-client connection for one numbered insert worker, and gives
 * each new batch holder that client. connect builds the client from the "host:port" entries in
 * ConfigReader.ES_ADDRS. keepAline checks whether any node is connected, and release closes the
 * client.
 */
package com.lanmedex.store;

import com.lanmedex.config.ConfigReader;

import java.net.InetAddress;

import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;

public class ESInsertProcessor extends InsertProcessor {
	private TransportClient client;
	public ESInsertProcessor(int i) {
		super(i);
	}
	@Override
	protected BatchHolder createBatchHolder(String tabName) {
		return new ESBatchHolder(tabName,client);
	}
	@Override
	protected void release() {
		if(client!=null){
			client.close();
		}
		// Cleared even when it was never set, so a later connect starts from scratch.
		client=null;
	}
	@Override
	protected boolean keepAline() {
		// The connection is alive while the client is connected to a node; any exception marks it
		// as lost.
		try {
			return !client.connectedNodes().isEmpty();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	@Override
	public boolean connect() {
		try {
			int nodes=ConfigReader.ES_ADDRS.size();
			InetSocketTransportAddress[] addrs=new InetSocketTransportAddress[nodes];
			for(int i=0;i<nodes;i++){
				String esAddr=ConfigReader.ES_ADDRS.get(i);
				// For example, "node1:9300" gives host node1 and port 9300; an entry without a
				// port throws here, and the failure is reported.
				String host=esAddr.split(":")[0];
				int port=Integer.valueOf(esAddr.split(":")[1]);
				InetSocketTransportAddress address=new InetSocketTransportAddress(InetAddress.getByName(host), port);
				addrs[i]=address;
			}
			Settings settings = Settings.settingsBuilder().put("cluster.name", "application").build();
			client = TransportClient.builder().settings(settings).build().addTransportAddresses(addrs);
			// Any exception while building the client leaves connected set to false.
			client.listedNodes();
		} catch (Exception e) {
			System.out.println("es insert-"+id+"connect database fail!");
			e.printStackTrace();
			setConnected(false);
			return false;
		}
		System.out.println("es insert-"+id+"connect database succeed!");
		setConnected(true);
		return true;
	}
	
}
