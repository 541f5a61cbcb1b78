/*
 * Base for pushed items that are passed around as Parcelables and wait in a java.util.concurrent
 * delay queue. Subclasses still supply writeToParcel and CREATOR.
 */
package com.selnotro.push.cubeparser.type;

import android.os.Parcelable;

import java.util.concurrent.Delayed;
import java.util.concurrent.TimeUnit;

/**
 * 推送类型的基类: 可传递(Parcelable),在延迟队列中到startTime时可取出。
 */
public abstract class PushModule implements Parcelable, Delayed {

	protected long startTime;

	/** 设定可取出的时间(即刻,按先后排序) */
	public void delay() {
		// After this call getDelay is zero or negative, so the item can be taken at once. A module
		// never given delay keeps startTime 0 and reports a very large negative delay.
		startTime = System.currentTimeMillis();
	}

	@Override
	public long getDelay(TimeUnit unit) {
		return unit.convert(startTime - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
	}

	@Override
	public int compareTo(Delayed another) {
		// Earlier startTime sorts first. At now = 3000, startTimes 1000 and 2000 give delays -2000
		// and -1000, so d = -1000 and the result is -1. Clamping the long difference to -1, 0 or 1
		// avoids truncating it to an int.
		long d = getDelay(TimeUnit.MILLISECONDS) - another.getDelay(TimeUnit.MILLISECONDS);
		return d < 0 ? -1 : (d > 0 ? 1 : 0);
	}

	@Override
	public int describeContents() {
		return 0;
	}

}
