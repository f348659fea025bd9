/*
 * Collects one table's messages into a pending batch and counts how many were added and how many
 * succeeded. Subclasses supply the storage through addBatch0, executeBatch, clearBatch and
 * release. The batch's age runs from its first message, and needCommit weighs that age against the
 * size limit.
 */
package com.lanmedex.store;

import com.lanmedex.disruptor.MessageEvent;

import java.sql.SQLException;

/**
 * 每一张表一个BatchHolder
 */
public abstract class BatchHolder {
	protected String tableName;
	
	protected long batchCount;
	protected int insertBatch;
	protected long createTime;
	protected long insertSuccessCount;
	
	
	public BatchHolder(String tableName,int insertBatch){
		this.tableName=tableName;
		this.insertBatch=insertBatch;
	}
	public String getTableName() {
		return tableName;
	}
	


	public long getCreateTime() {
		return createTime;
	}
	
	public boolean needCommit(){
		// For example, with insertBatch 100 this is true at 100 messages, or sooner once the first
		// message is more than 5000 ms old.
		if(batchCount>=insertBatch || (System.currentTimeMillis() - createTime)>5000){
			return true;
		}
		return false;
	}
	
	public void addBatch(MessageEvent insertMessage) throws SQLException{
		if(batchCount == 0){
			// Set only on an empty batch, so after reset the age counts from the next first
			// message.
			createTime = System.currentTimeMillis();
		}
		batchCount++;
		addBatch0(insertMessage);
		// Skipped when addBatch0 throws, so that message stays in batchCount and is reported as
		// failed.
		insertSuccessCount++;
	}
	protected abstract void addBatch0(MessageEvent insertMessage) throws SQLException;
	public abstract void executeBatch() throws SQLException;
	
	public long getInsertFailCount(){
		// Subclasses zero insertSuccessCount when a whole batch fails, so every message in it
		// counts here.
		return batchCount-insertSuccessCount;
	}
	public long getInsertSuccessCount(){
		return insertSuccessCount;
	}
	public long getBatchCount(){
		return batchCount;
	}
	
	/**
	 * 创建超过1小时返回true,否则返回isValid()的结果
	 */
	public boolean liveTimeOut(){
		if((System.currentTimeMillis()-createTime)>(3600*1000)){
			return true;
		}
		// In this class isValid is always true.
		return isValid();
	}
	public boolean isValid(){
		return true;
	}
	public abstract void release();
	public abstract void clearBatch();
	
	public void reset(){
		batchCount=0;
		insertSuccessCount=0;
		clearBatch();
	}
	
}
