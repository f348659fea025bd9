/*
 * Disruptor event handler that passes each message for a selected table to the insert factory for
 * its store type. A null or empty table list selects every table. Each accepted event is copied
 * into a new MessageEvent before posting, because the Disruptor ring buffer reuses its event
 * objects.
 */
package com.lanmedex.store;

import com.lanmedex.disruptor.MessageEvent;
import com.lmax.disruptor.EventHandler;

import java.util.List;

public class InsertHandler implements EventHandler<MessageEvent> {
	private List<String> needTables;
	private StoreType storeType;

	
	 public InsertHandler(StoreType storeType , List<String> needTables) {
		super();
		this.storeType = storeType;
		this.needTables = needTables;
	}

	public InsertHandler(StoreType storeType) {
		super();
		this.storeType = storeType;
	}

	@Override
	public void onEvent(MessageEvent event, long sequence, boolean endOfBatch) throws Exception {
		
		String tableName = event.getTableName();		
		
		if(needTables == null || needTables.size() == 0 || needTables.contains(tableName)) {
			MessageEvent me = new MessageEvent();
			me.setJsonMsg(event.getJsonMsg());
			me.setTableName(tableName);
			me.setBody(event.getBody());
			// The factory is looked up on every event; getFactory builds it on first use.
			InsertFactory.getFactory(this.storeType).postMessage(me);
		}
	}
}
