/*
 * Supplies the empty MessageEvent objects the Disruptor uses to prefill every ring slot.
 */
package com.lanmedex.disruptor;

import com.lmax.disruptor.EventFactory;

/**
 * 定义一个工厂类，用来填充 Event。
 * 传递参数类型由下面定义的工厂决定，此处是MessageEvent
 * 使用之前需要先实例化 一个对应参数类型的工厂
 */
public class MessageFactory implements EventFactory<MessageEvent> {
	@Override
	public MessageEvent newInstance() {
		return new MessageEvent();
	}
}
