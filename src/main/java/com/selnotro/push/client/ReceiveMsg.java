/*
 * One received push payload that can go into a DelayQueue. Because time is set at creation, the
 * delay is never positive, so every item is available at once.
 */
package com.selnotro.push.client;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 收到的一条推送内容,入队即可取出(按收到的先后)。
 */
public class ReceiveMsg implements Delayed {

	private String msg;
	private long time = System.currentTimeMillis();

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(time - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public int compareTo(Delayed another) {
		// Older items have a more negative delay and compare as smaller, so they come out first;
		// for example, delays of -500 and -100 put the -500 item first.
		long d = getDelay(TimeUnit.MILLISECONDS) - another.getDelay(TimeUnit.MILLISECONDS);
		return d < 0 ? -1 : (d > 0 ? 1 : 0);
	}

}
