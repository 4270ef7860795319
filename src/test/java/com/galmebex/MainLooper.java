package com.galmebex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper while background threads and the backend stand-in answer. Each wait here is
 * the one several tests share; they differ in how far a round moves the looper's clock and how long
 * it pauses, so each test keeps the pace it was written for. (Waits only one test class uses stay in
 * that class.)
 */
public final class MainLooper {

	private MainLooper() {
	}

	/** Moves the main looper's clock 300 ms, running what falls due. */
	public static void idleFor300ms() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
	}

	/** Until done: a round moves the clock 100 ms, then pauses 50 ms; fails after 20 s. */
	public static void waitUntil(BooleanSupplier done) {
		until(done, 20000, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)), 50);
	}

	/** Until done: a round moves the clock 20 ms, then pauses 20 ms; fails after 15 s. */
	public static void waitUntilIn20msSteps(BooleanSupplier done) {
		until(done, 15000, () -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)), 20);
	}

	/** Until done: a round runs what is due without moving the clock, then pauses 20 ms; fails after 15 s. */
	public static void waitUntilClockStill(BooleanSupplier done) {
		until(done, 15000, () -> shadowOf(Looper.getMainLooper()).idle(), 20);
	}

	private static void until(BooleanSupplier done, long boundMillis, Runnable round, long pauseMillis) {
		long end = System.currentTimeMillis() + boundMillis;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			round.run();
			try {
				Thread.sleep(pauseMillis);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
