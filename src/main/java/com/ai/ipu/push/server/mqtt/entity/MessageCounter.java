/*
 * Counts received and pushed messages with two independent counters. A caller asks for a restart
 * by setting a reset flag. The next addAndGet call then swaps in a fresh counter through a
 * field-updater compare-and-set and counts from there, so the first value after a reset is 1.
 * Reading a count or a flag never clears either one.
 */
package com.ai.ipu.push.server.mqtt.entity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * 接收消息和推送消息计数器
 *
 */
public class MessageCounter {

	/**
	 * The updater replaces the whole volatile AtomicInteger field atomically. The field name
	 * string must match the declared field, or newUpdater throws when the class loads.
	 */
	private final static AtomicReferenceFieldUpdater<MessageCounter, AtomicInteger> pushCountUpdater = AtomicReferenceFieldUpdater
	        .newUpdater(MessageCounter.class, AtomicInteger.class, "pushCount");
	
	private final static AtomicReferenceFieldUpdater<MessageCounter, AtomicInteger> receiveCountUpdater = AtomicReferenceFieldUpdater
	        .newUpdater(MessageCounter.class, AtomicInteger.class, "receiveCount");
	
	private volatile AtomicInteger pushCount;
	
	private volatile AtomicInteger receiveCount;
	
	/**
	 * Set through the setters and cleared by the next matching addAndGet call, not by reading.
	 */
	private boolean resetReceiveCount = false;
	
	private boolean resetPushCount = false;

	public MessageCounter() {
		this.pushCount = new AtomicInteger(0);
		this.receiveCount = new AtomicInteger(0);
	}
	
	public Integer addAndGetPushCount() {
		// The current counter is captured first, so the compare-and-set below only replaces it if
		// no other thread has already swapped it. Example: the count is 57 and the flag is set; a
		// new counter of 0 is swapped in and addPushCount(1) returns 1.
		AtomicInteger oldValue = pushCount;
		
		//设置了重置标记时替换为新计数器，并重新计数
		if(resetPushCount) {
			AtomicInteger newValue = new AtomicInteger(0);
			resetPushCount = false;
			// If the compare-and-set loses to another swap, the increment still goes to whichever
			// counter is current.
			resetPushCount(oldValue, newValue);
			return addPushCount(1);
		}
		
		return addPushCount(1);
	}
	
	
	/**
	 * Same reset-then-increment pattern as the push counter, applied to received messages.
	 */
	public Integer addAndGetReceiveCount() {
		AtomicInteger oldValue = receiveCount;
		
		//设置了重置标记时替换为新计数器，并重新计数
		if(resetReceiveCount) {
			AtomicInteger newValue = new AtomicInteger(0);
			resetReceiveCount = false;
			resetReceiveCount(oldValue, newValue);
			return addReceiveCount(1);
		}
		
		return addReceiveCount(1);
	}
	
	private void resetPushCount(AtomicInteger oldValue, AtomicInteger newValue) {		
		pushCountUpdater.compareAndSet(this, oldValue, newValue);
	}
	
	private void resetReceiveCount(AtomicInteger oldValue, AtomicInteger newValue) {		
		receiveCountUpdater.compareAndSet(this, oldValue, newValue);
	}
	
	private int addPushCount(int increment) {
		return pushCount.addAndGet(increment);
	}
	
	private int addReceiveCount(int increment) {
		return receiveCount.addAndGet(increment);
	}
	
	public Integer getPushCount() {
		return pushCount.get();
	}
	
	public Integer getReceiveCount() {
		return receiveCount.get();
	}

	public boolean isResetReceiveCount() {
		return resetReceiveCount;
	}

	public void setResetReceiveCount(boolean resetReceiveCount) {
		this.resetReceiveCount = resetReceiveCount;
	}

	public boolean isResetPushCount() {
		return resetPushCount;
	}

	public void setResetPushCount(boolean resetPushCount) {
		this.resetPushCount = resetPushCount;
	}
}
