/*
 * Picks a clock source once at class load: a native reading if the clocktimer library loads,
 * otherwise a timer that always returns zero.
 */
package com.drabenix.xquery.codegen;

public abstract class ClockTimer {

	private static final ClockTimer INSTANCE;

	static {
		ClockTimer clockTimer = null;
		try {
			System.loadLibrary("clocktimer");
			clockTimer = new ActualTimer();
		} catch ( Throwable e) {
			clockTimer = new DummyTimer();
		}
		INSTANCE = clockTimer;
	}

	public static final long getClocks() {
		return INSTANCE.getClocksImpl();
	}

	protected abstract long 		getClocksImpl();
   	protected static native long	getClocksInternal(); 

   	private static final class ActualTimer extends ClockTimer {

   		protected final long getClocksImpl() { return getClocksInternal(); }
   	}

   	private static final class DummyTimer extends ClockTimer {

   		protected final long getClocksImpl() { return 0L; }
   	}

}
