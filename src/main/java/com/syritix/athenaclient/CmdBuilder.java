package com.syritix.athenaclient;

import java.nio.ByteBuffer;

// Builds a command: marker 0xA5 0x5A, int32 key, int16 command id, int16 content length, content
public class CmdBuilder {
	public static final int HEADER_SIZE = 10;

	public static byte[] Construct(int Key, int Command, byte[] Content) {
		ByteBuffer buffer = ByteBuffer.allocate(HEADER_SIZE + Content.length);
		buffer.put((byte) 0xA5).put((byte) 0x5A);
		buffer.putInt(Key);
		buffer.putShort((short) Command);
		buffer.putShort((short) Content.length);
		buffer.put(Content);
		return buffer.array();
	}
}
