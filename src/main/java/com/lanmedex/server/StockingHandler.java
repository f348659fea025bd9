/*
 * Receives length-framed packets from each client connection, turns the payload after an 8-byte
 * header into JSON, and hands it on. The route name comes from the JSON's tn field, or else from
 * its CLA and SCS fields. Basic and dbasic records are also queued on the analyse buffer. Each
 * named message that passes the per-table sampling in passMessage is published to the Disruptor
 * ring buffer along with its raw body. Connect, disconnect and timeout events update RunTimeStatus
 * counters and close the channel where needed.
 */
package com.lanmedex.server;

import com.alibaba.fastjson.JSONObject;
import com.lanmedex.config.ConfigReader;
import com.lanmedex.disruptor.MessageDisruptor;
import com.lanmedex.disruptor.MessageEvent;
import com.lanmedex.queue.LoopQueue;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.telnet.TotalStatus;
import com.lanmedex.util.LogUtil;
import com.lmax.disruptor.RingBuffer;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.timeout.ReadTimeoutException;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StockingHandler extends ChannelInboundHandlerAdapter {

	/**
	 * Ring buffer of the process-wide Disruptor; publish claims, fills and releases one slot per
	 * message.
	 */
	private RingBuffer<MessageEvent> ringBuffer = MessageDisruptor.getInstance().getRingBuffer();
	
	/**
	 * Receives basic and dbasic records; when built by TAServer it is the buffer its analysis
	 * threads read from.
	 */
	private LoopQueue<JSONObject> analyseBuffer ;
	
	/**
	 * Per-table counters for passMessage. TAServer creates one handler per connection, so sampling
	 * runs separately for each client.
	 */
	private Map<String,Integer> currentCounts = new ConcurrentHashMap<String, Integer>();
	
	public StockingHandler(LoopQueue<JSONObject> analyseBuffer) {
		this.analyseBuffer = analyseBuffer;
	}

	/**
	 * Builds a private analyse buffer of the configured size instead of taking a shared one.
	 */
	public StockingHandler() {
		this.analyseBuffer = new LoopQueue<JSONObject>(ConfigReader.ANALYSE_BUFFER_SIZE);
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object message) {
		ByteBuf ins = (ByteBuf)message;
		int length = ins.readableBytes();
		byte [] bytes = new byte[length];
		ins.readBytes(bytes);
		// The bytes are copied out first; this handler is the last stage to touch the buffer, so
		// it releases it here to return its memory.
		ins.release();
		ins = null;	
		// Built from the first two header bytes before they are stripped, in the same
		// NUMBER_NUMBER_lua shape getTableName produces, and used only to count parse failures.
		// Bytes are signed: header bytes 3 and 12 give 12_3_lua, and a byte 0xC8 shows as -56.
		String headerTableName = bytes[1]+"_"+bytes[0]+"_"+"lua";
		bytes = getRealValue(bytes);
		// A frame that carries only the header is a keep-alive ping and is not counted.
		if (bytes.length <= 0) {
			LogUtil.info("receive ping package from remote client");
			return;
		}
		RunTimeStatus.updateReceive(bytes);
		String mes = new String(bytes,StandardCharsets.UTF_8);
		LogUtil.debug("receive message-->" + mes);
		JSONObject jo = null;
		try{
			jo = JSONObject.parseObject(mes);
		}catch(Exception e){
			LogUtil.debug("wrong formated json-->" + mes);
			RunTimeStatus.updateError(bytes);
			RunTimeStatus.totalMap.computeIfAbsent(headerTableName, TotalStatus::new).updateError();
			return;
		}
		String tableName = getTableName(jo);
		// A missing field yields null; empty text or the literal text null count as missing too,
		// and the message is dropped.
		if(tableName == null || tableName.equals("") || tableName.equals("null")){
			LogUtil.error("message not contains tn field !");
			return;
		}
		
		switch (tableName) {
		case "basic":
		case "dbasic":
			// A full analyse buffer rejects the record; it is counted as overflow but still goes
			// on to the ring buffer below.
			if(!analyseBuffer.add(jo)){
				RunTimeStatus.ANALYSE_OVER.incrementAndGet();
				RunTimeStatus.updateOver(bytes);
			}
			// Only basic is renamed; dbasic keeps its name.
			tableName = tableName.equals("basic") ? "c_t_t" : tableName;
			break;
		default:
			// Other tables publish the re-serialised JSON, while basic and dbasic keep the text as
			// received.
			mes = jo.toJSONString();
		}
		// counted under the name the stores use, where their send and lost counts go too
		RunTimeStatus.updateProtocolCount(tableName, 1);
		if(passMessage(tableName)){
			publish(mes,tableName,bytes);
		}
		bytes = null;
		jo = null;
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		ctx.flush();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		// Timeouts raised by the pipeline's ReadTimeoutHandler close the channel without a stack
		// trace; any other error is printed and the channel closed.
		if (cause instanceof ReadTimeoutException){
			LogUtil.info("server read time out, one connection will be closed");
			ctx.channel().close();
			return;
		}
		cause.printStackTrace();
		ctx.close();
	}
	
	/**
	 * Claims the next slot, fills it and publishes in finally, so the sequence is released even
	 * when filling fails; an unpublished sequence would hold back every consumer waiting behind
	 * it.
	 */
	private void publish(String jsonMsg, String tableName){
		long sequence = ringBuffer.next();
		try {
			MessageEvent me = ringBuffer.get(sequence);
			me.setJsonMsg(jsonMsg);
			me.setTableName(tableName);
		} catch (Exception e) {
			LogUtil.error("consume message failed cause " + e.getMessage());
		}finally {
			ringBuffer.publish(sequence);
		}
	}
	
	/**
	 * Same claim-fill-publish order as above, also attaching the raw body bytes to the event.
	 */
	private void publish(String jsonMsg, String tableName,byte[] body){
		long sequence = ringBuffer.next();
		try {
			MessageEvent me = ringBuffer.get(sequence);
			me.setJsonMsg(jsonMsg);
			me.setTableName(tableName);
			me.setBody(body);
		} catch (Exception e) {
			LogUtil.error("consume message failed cause " + e.getMessage());
		}finally {
			ringBuffer.publish(sequence);
		}
	}
	
	/**
	 * tn wins over CLA and SCS; a message with CLA 5, SCS 2 and no tn becomes 5_2_lua. With
	 * neither present, null is returned.
	 */
	private String getTableName(JSONObject jo){
		String tn=null;
		if(jo.containsKey("tn")){
			tn= jo.getString("tn");
		}
		else if(jo.containsKey("CLA") && jo.containsKey("SCS")){
			tn= jo.getString("CLA")+"_"+jo.getString("SCS")+"_lua";
		}
		return tn;
	}
	
	@Override
	public void channelActive(ChannelHandlerContext ctx) {
		System.out.println("connect from remote addr-->"+ ctx.channel().toString());
		LogUtil.info("connect from remote addr-->"+ ctx.channel().toString());
		RunTimeStatus.connectTime.incrementAndGet();
		Channel channel = ctx.channel();
		// connectMap holds each open channel with its connect time in milliseconds;
		// channelInactive removes it.
		RunTimeStatus.connectMap.put(channel, System.currentTimeMillis());
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) {
		System.out.println("close the remote connection-->" + ctx.channel().toString());
		LogUtil.info("close the remote connection-->" + ctx.channel().toString());
		RunTimeStatus.disconnectTime.incrementAndGet();
		Channel channel = ctx.channel();
		RunTimeStatus.connectMap.remove(channel);
	}
	
	/**
	 * Samples tables listed in FILTER_CONFIG: out of every BASE messages, the first configured
	 * number pass. With BASE 10 and a limit of 3, counts 0 to 2 pass, 3 to 9 are dropped, and when
	 * the count reaches 10 it wraps to 0. Tables not listed always pass.
	 */
	private boolean passMessage(String tableName){
		boolean pass = false;
		if(ConfigReader.FILTER_CONFIG.containsKey(tableName)){
			Integer i = currentCounts.get(tableName);
			int nowCount = i == null ? 0 : i ;
			if(nowCount >= ConfigReader.BASE){
				nowCount = 0;
			}
			if(nowCount < ConfigReader.FILTER_CONFIG.get(tableName)){
				pass = true;
			}
			nowCount ++;
			currentCounts.put(tableName, nowCount);
		} else {
			pass = true;
		}
		return pass;
	}
	
	// strips the 8-byte frame header
	private byte[] getRealValue(byte[] frame){
		// The TAServer decoder makes each frame 8 bytes plus the length value, so a frame is never
		// shorter than the header and an empty result means a header-only frame.
		byte[] value = new byte[frame.length - 8];
		System.arraycopy(frame, 8, value, 0, value.length);
		return value;
	}

}
