/*
 * Lazily builds a single shared Disruptor ring of MessageEvent slots and hands out its RingBuffer
 * to publishers. The first getInstance call creates the instance and runs setUp; the method is
 * synchronized, so concurrent first calls cannot build two rings. setUp picks store handlers from
 * ConfigReader flags and registers each one with its own handleEventsWith call, so the enabled
 * handlers consume in parallel and each sees every event. Handlers must be registered before
 * start, which returns the ring buffer; if no flag is set, the ring starts with no consumers.
 */
package com.lanmedex.disruptor;

import com.lanmedex.config.ConfigReader;
import com.lanmedex.store.InsertHandler;
import com.lanmedex.store.StoreType;
import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 单例模式
 */
public class MessageDisruptor {
	/**
	 * Set once, under the class lock in getInstance.
	 */
	private static MessageDisruptor messageDisruptor;
	private RingBuffer<MessageEvent> ringBuffer;

	private MessageDisruptor() {

	}

	public static synchronized MessageDisruptor getInstance() {
		if (messageDisruptor == null) {
			messageDisruptor = new MessageDisruptor();
			messageDisruptor.setUp();
		}
		return messageDisruptor;
	}

	private void setUp() {
		ExecutorService executor = Executors.newCachedThreadPool();

		// RingBuffer 生产工厂,初始化RingBuffer的时候使用
		EventFactory<MessageEvent> factory = new MessageFactory();

		// MULTI lets several threads publish at once, and BlockingWaitStrategy makes idle handlers
		// wait on a lock instead of spinning. The Disruptor rejects a RING_SIZE that is not a
		// power of two.
		Disruptor<MessageEvent> disruptor = new Disruptor<MessageEvent>(factory, ConfigReader.RING_SIZE, executor,
				ProducerType.MULTI, new BlockingWaitStrategy());

		if (ConfigReader.STORE_ES) {
			// 连接ES处理Handler
			InsertHandler esInsertHandler = new InsertHandler(StoreType.ES, ConfigReader.ES_STORE_LIST);
			disruptor.handleEventsWith(esInsertHandler);
		}
		if (ConfigReader.STORE_MONGO) {
			InsertHandler mongoInsertHandler = new InsertHandler(StoreType.MONGODB, ConfigReader.MONGO_STORE_LIST);
			disruptor.handleEventsWith(mongoInsertHandler);
		}
		if (ConfigReader.STORE_HDFS) {
			InsertHandler hdfsInsertHandler = new InsertHandler(StoreType.HDFS);
			disruptor.handleEventsWith(hdfsInsertHandler);
		}

		// 启动disruptor
		this.ringBuffer = disruptor.start();
	}

	/**
	 * @return the ringBuffer
	 */
	public RingBuffer<MessageEvent> getRingBuffer() {
		// Filled in by setUp before getInstance returns, so callers that go through getInstance
		// never see null here.
		return ringBuffer;
	}
}
