/*
 * Appends big-endian fields to one growing buffer, with no length prefixes; AddInt16 keeps the low
 * 16 bits, so 1 becomes 00 01. GetArray returns a copy of all bytes added so far.
 */
package com.syritix.athenaclient;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Builds the content of a command, big-endian
public class ByteBuilder {
	private ByteArrayOutputStream mBytes = new ByteArrayOutputStream();
	private DataOutputStream mData = new DataOutputStream(mBytes);

	public void AddInt16(int Value) {
		try {
			mData.writeShort(Value);
		} catch (IOException e) {
			// a ByteArrayOutputStream does not throw
		}
	}

	public void AddLong(long Value) {
		try {
			mData.writeLong(Value);
		} catch (IOException e) {
		}
	}

	public void AddBytes(byte[] Value) {
		mBytes.write(Value, 0, Value.length);
	}

	public byte[] GetArray() {
		return mBytes.toByteArray();
	}
}
