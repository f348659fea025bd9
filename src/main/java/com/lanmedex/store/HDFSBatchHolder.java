/*
 * Buffers one table's raw message bodies as CRLF-terminated lines and appends them to an HDFS
 * stream supplied by the processor. executeBatch writes and flushes the whole buffer, then
 * releases it and adds the success count to the HDFS run-time totals. A closed stream is only
 * logged; other write errors throw.
 */
package com.lanmedex.store;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.disruptor.MessageEvent;
import com.lanmedex.telnet.RunTimeStatus;
import com.lanmedex.util.LogUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.sql.SQLException;

import org.apache.hadoop.fs.FSDataOutputStream;

public class HDFSBatchHolder extends BatchHolder {
	
	/**
	 * Two bytes follow each body, so every message becomes one line in the file.
	 */
	byte [] sepBytes="\r\n".getBytes();
	private ByteBuf byteBuf=Unpooled.buffer();
	private FSDataOutputStream out;
	private boolean outClose;
	
	
	public HDFSBatchHolder(String tableName) {
		super(tableName,ConfigReader.HDFS_BATCH);
	}
	
	public void setOut(FSDataOutputStream out) {
		this.out = out;
	}

	@Override
	protected void addBatch0(MessageEvent insertMessage) throws SQLException {
		byte[] body = insertMessage.getBody();
		byteBuf.writeBytes(body);
		byteBuf.writeBytes(sepBytes);
	}

	
	@Override
	public void executeBatch() throws SQLException {
		try {
			// The start is arrayOffset plus readerIndex because Unpooled.buffer gives a heap
			// buffer whose array may be shared.
			out.write(byteBuf.array(), byteBuf.arrayOffset() + byteBuf.readerIndex(), byteBuf.readableBytes());
			out.hflush();
		} catch (IOException e) {
			if(e instanceof ClosedChannelException){
				// The batch is dropped without an exception or a status update, and outClose stays
				// set for this holder.
				outClose = true;
				LogUtil.info("this out has been closed");
			}else{
				insertSuccessCount=0;
				throw new SQLException(e.getMessage());
			}
			
		}finally{
			clearBatch();
			if(outClose){
				return;
			}
		}
		
		// Reached only after a successful write; the long count is cast to int.
		RunTimeStatus.updateHdfsCount(tableName, (int) insertSuccessCount);
	}
	
	@Override
	public void release() {
		byteBuf.release();
		byteBuf=null;
	}

	@Override
	public void clearBatch() {
		byteBuf.release();
		byteBuf=null;
	}
	
	public static void main(String[] args) {
		byte[] a= "\r\n".getBytes();
		// Prints the separator's byte length, 2.
		System.out.println(a.length);
	}
	
}
