/*
 * Starts the collector: connects the configured stores, starts the analysis threads on one shared
 * analyse buffer, makes sure the statistics collections in MongoDB carry ts and TTL indexes, then
 * binds the Netty server. Each accepted connection gets a frame decoder, a read timeout and its
 * own StockingHandler that feeds the shared buffer. initServer runs these steps in that order, so
 * consumers are running before any traffic arrives; bind blocks until the server channel closes.
 */
package com.lanmedex.server;

import com.alibaba.fastjson.JSONObject;
import com.lanmedex.config.ConfigReader;
import com.lanmedex.queue.LoopQueue;
import com.lanmedex.store.InsertFactory;
import com.lanmedex.store.StoreType;
import com.lanmedex.util.DBUtil;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.IndexOptions;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;
import io.netty.handler.timeout.ReadTimeoutHandler;

import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bson.Document;

public class TAServer {
	
	/**
	 * Shared by every connection's StockingHandler and every AnalyseProcess thread.
	 */
	private LoopQueue<JSONObject> analyseBuffer = new LoopQueue<JSONObject>(ConfigReader.ANALYSE_BUFFER_SIZE);
	
	private class ChildChannelHandler extends ChannelInitializer<SocketChannel>{

		@Override
		protected void initChannel(SocketChannel socketChannel) throws Exception {
			// Little-endian length at offset 4, 4 bytes long, no adjustment and nothing stripped,
			// so the handler sees the 8-byte header; a length value of 100 gives a 108-byte frame.
			// Frames over 64 MiB fail at once instead of being buffered.
			socketChannel.pipeline().addLast("decoder", new LengthFieldBasedFrameDecoder(ByteOrder.LITTLE_ENDIAN,64*1024*1024, 4, 4, 0, 0 ,true));
			// Raises ReadTimeoutException after TCP_TIMEOUT seconds without reads, which
			// StockingHandler answers by closing the channel.
			socketChannel.pipeline().addLast("TimeOut", new ReadTimeoutHandler(ConfigReader.TCP_TIMEOUT));
			// A new handler per channel keeps its sampling counters per connection.
			socketChannel.pipeline().addLast("StockingHandler", new StockingHandler(analyseBuffer));
		}
		
	}
	
	public void bind(int port) throws Exception {
		// One thread accepts connections; eight threads serve reads for all channels.
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup(8);
		try {
			ServerBootstrap b = new ServerBootstrap();
			b.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
			.option(ChannelOption.SO_BACKLOG, 1024)
			.childHandler(new ChildChannelHandler());
			ChannelFuture channelFuture = b.bind(port).sync();
			System.out.println("start server,bind port at: " + port);
			// Blocks the caller until the server channel closes; the finally block then shuts both
			// groups down.
			channelFuture.channel().closeFuture().sync();
		} finally {
			bossGroup.shutdownGracefully();
			workerGroup.shutdownGracefully();
		}
	}
	
	public void initServer() throws Exception {
		// The returned factories are not kept; the calls are made so each store connects before
		// traffic arrives, as the messages around them show.
		if(ConfigReader.STORE_ES){
			System.out.println("start to connect es");
			InsertFactory.getFactory(StoreType.ES);
			System.out.println("end to connect es");
		}
		if(ConfigReader.STORE_HDFS){
			System.out.println("start to connect hdfs");
			InsertFactory.getFactory(StoreType.HDFS);
			System.out.println("end to connect hdfs");
		}
		if(ConfigReader.STORE_MONGO){
			InsertFactory.getFactory(StoreType.MONGODB);
		}
		// Shared by all analysis threads; idle threads above POOL_SIZE end after 20 ms, and with
		// the queue full and POOL_MAX threads busy the default policy rejects tasks with
		// RejectedExecutionException.
		ThreadPoolExecutor threadPool = new ThreadPoolExecutor(ConfigReader.POOL_SIZE, ConfigReader.POOL_MAX, 20, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<Runnable>(ConfigReader.QUEUE_SIZE));
		for(int i = 0; i < ConfigReader.ANALYSE_NUM; i++){
			new Thread(new AnalyseProcess(analyseBuffer,threadPool), "analyseInsertThread" + i).start();
		}
		checkIndex();
		bind(ConfigReader.SERVER_PORT);
	}
	
	/**
	 * A collection that already has two or more indexes is skipped, even if only one of ts and ttl
	 * is among them.
	 */
	private void checkIndex() throws Exception{
		System.out.println("start to check index, it will need long time if the existing dataset is big");
		MongoClient client = DBUtil.getMongoClient();
		MongoDatabase mongoDatabase = client.getDatabase(ConfigReader.MONGO_DB_NAME);
		String[] collectionNames = new String[]{
				"traffic_stat",
				"traffic_destination",
				"top_user",
				"top_protocol",
				"spn_traffic",
				"port_traffic",
				"dns_traffic",
				"country_traffic",
				"area_traffic"
		};
		for(int i = 0;i < collectionNames.length; i++ ){
			MongoCollection<Document> collection = mongoDatabase.getCollection(collectionNames[i]);
			MongoCursor<Document> mc = collection.listIndexes().iterator();
			int count = 0;
			while(mc.hasNext()){
				mc.next();
				count++;
			}
			// only the default _id index exists
			if(count < 2){
				collection.createIndex(new Document("ts",1),new IndexOptions().background(true));
				// Documents expire ANALYSE_TABLE_TTL hours after their ttl date; a setting of 24
				// gives 86400 seconds. Both builds run in the background so the database is not
				// blocked while they run.
				collection.createIndex(new Document("ttl",1),new IndexOptions().background(true).expireAfter(Long.valueOf(3600 * ConfigReader.ANALYSE_TABLE_TTL), TimeUnit.SECONDS));
			}
		}
		System.out.println("create index successfully");
	}

}
