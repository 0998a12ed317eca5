package com.syritix.athenaclient;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// Moves Robolectric's clock and main looper in step with real time, as a device's would move
final class RealTime {
	private static final long STEP = 50;

	static boolean WaitUntil(BooleanSupplier Condition, long Millis) throws InterruptedException {
		// Each 50 ms step sleeps and then runs the main looper's due messages. The wait ends with
		// false once Millis has passed.
		for (long waited = 0; !Condition.getAsBoolean(); waited += STEP) {
			if (waited >= Millis) {
				return false;
			}
			Thread.sleep(STEP);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP));
		}
		return true;
	}
}
