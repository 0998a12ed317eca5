package com.syritix.athenaclient;

import java.nio.ByteBuffer;

// Reads the content of a command field by field, big-endian; reading past its end throws
public class ByteParser {
	private ByteBuffer mBuffer = null;

	public ByteParser(byte[] Data) {
		mBuffer = ByteBuffer.wrap(Data);
	}

	public int GetInt16() {
		return mBuffer.getShort();
	}

	public int GetInt32() {
		return mBuffer.getInt();
	}
}
