/*
 * Opens one HDFS file system per insert worker and keeps one append stream per table, so each
 * worker writes its own file for each table and date. createBatchHolder reuses the cached stream
 * until the date path changes, then closes it and opens a file under the new date. connect builds
 * the client configuration, optionally for an HA nameservice. keepAline probes the file system,
 * and release closes it along with every cached stream.
 */
package com.lanmedex.store;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.config.NameNode;
import com.lanmedex.util.DateUtil;
import com.lanmedex.util.LogUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSInsertProcessor extends InsertProcessor{
	
	private FileSystem fileSystem;
	/**
	 * Keyed by table name; each entry holds the stream and the date path it was opened under.
	 */
	private Map<String, FSStream> cacheStreams = new HashMap<String, FSStream>(200);
	
	public HDFSInsertProcessor(int i) {
		super(i);
	}
	
	@Override
	protected BatchHolder createBatchHolder(String tabName) {
		// A new holder is made on each call, but each one writes through the cached stream for its
		// table.
		HDFSBatchHolder hdfsBatch = new HDFSBatchHolder(tabName);
		FSDataOutputStream out;
		
		FSStream streamObject = cacheStreams.get(tabName);
		
		// The worker id ends the file name, so workers with different ids never append to the same
		// file.
		String filePath = "/"+DateUtil.datePath()+tabName+"/"+ConfigReader.UNIQUE_ID+"_"+ConfigReader.SERVER_START_TIME+"_"+tabName+"_"+id;
		
		if(streamObject == null){
			streamObject = new FSStream();
			streamObject.setDate(DateUtil.datePath());
			Path path = new Path(filePath);
			out = null;
			try {
				// append needs an existing file, so an empty one is created first.
				if(!fileSystem.exists(path)){
					fileSystem.createNewFile(path);
				}
				out = fileSystem.append(path);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// On failure nothing is cached, so the next call tries to open the file again.
			if(out == null){
				return null;
			}
			streamObject.setOut(out);
			cacheStreams.put(tabName,streamObject);
		}else{
			//时间过期更改流
			if(!streamObject.getDate().equals(DateUtil.datePath())){
				streamObject.setDate(DateUtil.datePath());
				Path path = new Path(filePath);
				out = null;
				try {
					streamObject.closeStream();
					if(!fileSystem.exists(path)){
						fileSystem.createNewFile(path);
					}
					out = fileSystem.append(path);
				} catch (IOException e) {
					e.printStackTrace();
				}
				// The closed stream leaves the cache, so the next call opens the file again.
				if(out == null){
					cacheStreams.remove(tabName);
					return null;
				}
				streamObject.setOut(out);
			}
		}
		
		
		hdfsBatch.setOut(streamObject.getOut());
		return hdfsBatch;
	}

	@Override
	protected void release() {
		if(fileSystem!=null){
			try {
				fileSystem.close();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				fileSystem=null;
			}
		}
		// Cached streams are closed after the file system, and the cache is emptied so a reconnect
		// reopens them.
		for (Map.Entry<String, FSStream> entry : cacheStreams.entrySet()) {
			entry.getValue().closeStream();
		}
		cacheStreams.clear();
	}

	@Override
	public boolean connect() {
		Configuration configuration = new Configuration(true);
		String url = "hdfs://"+ConfigReader.HDFS_HOST+":"+ConfigReader.HDFS_PORT+"/";
		if(ConfigReader.HA){
			url = "hdfs://"+ConfigReader.NAMESERVICES;
			configuration.set("dfs.defaultFS", url);
			configuration.set("dfs.nameservices", ConfigReader.NAMESERVICES);
			String nameNodes = "";
			for (NameNode node : ConfigReader.NAME_NODES) {
				configuration.set("dfs.namenode.rpc-address."+ConfigReader.NAMESERVICES+"."+node.getNodeName(), node.getNodeAddr());
				nameNodes+=node.getNodeName()+",";
			}
			// Drops the trailing comma; for example, nodes nn1 and nn2 give "nn1,nn2".
			nameNodes = nameNodes.substring(0, nameNodes.length()-1);
			configuration.set("dfs.ha.namenodes."+ConfigReader.NAMESERVICES, nameNodes);
			configuration.set("dfs.client.failover.proxy.provider."+ConfigReader.NAMESERVICES, "org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider");
		}
		configuration.set("fs.hdfs.impl","org.apache.hadoop.hdfs.DistributedFileSystem");
		configuration.setBoolean("dfs.support.append", true);
		// Each block is written once, and the client never swaps in another datanode when a write
		// pipeline fails.
		configuration.set("dfs.replication", "1");
		configuration.set("dfs.client.block.write.replace-datanode-on-failure.policy", "NEVER");
		configuration.set("dfs.client.block.write.replace-datanode-on-failure.enable",  "true");
		try {
			URI uri = new URI(url);
			fileSystem=FileSystem.get(uri, configuration);
			System.out.println("hdfs insert"+id+" connect succeed!");
			setConnected(true);
			return true;
		} catch (URISyntaxException | IOException e) {
			LogUtil.error("connect failed cause: "+e.getMessage());
			setConnected(false);
			return false;
		}
	}

	@Override
	protected boolean keepAline() {
		try {
			// getStatus is used as a liveness probe; any exception, as when a reconnect has released
			// the file system, means the connection is lost.
			fileSystem.getStatus();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
}
