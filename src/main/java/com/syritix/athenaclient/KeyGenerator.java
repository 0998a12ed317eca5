package com.syritix.athenaclient;

import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

// Keys for commands: a new one each call, from any thread; never -1, which marks "no key"
public class KeyGenerator {
	private static final AtomicInteger mLastKey = new AtomicInteger(new Random().nextInt());

	public static int NewKey() {
		int key;
		do {
			key = mLastKey.incrementAndGet();
		} while (key == -1);
		return key;
	}
}
