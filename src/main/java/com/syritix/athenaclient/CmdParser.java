package com.syritix.athenaclient;

import java.nio.ByteBuffer;
import java.util.Arrays;

// Reads a command that CmdBuilder built; IsValid only for the marker and a buffer that holds all its content
public class CmdParser {
	public boolean IsValid = false;
	public int Key = 0;
	public int CommandID = 0;
	public int ContentLength = 0;
	public byte[] Content = new byte[0];

	public CmdParser(byte[] Data) {
		if (Data.length < CmdBuilder.HEADER_SIZE || Data[0] != (byte) 0xA5 || Data[1] != (byte) 0x5A) {
			return;
		}
		ByteBuffer buffer = ByteBuffer.wrap(Data);
		Key = buffer.getInt(2);
		CommandID = buffer.getShort(6);
		ContentLength = buffer.getShort(8) & 0xFFFF;
		if (Data.length < CmdBuilder.HEADER_SIZE + ContentLength) {
			return;
		}
		Content = Arrays.copyOfRange(Data, CmdBuilder.HEADER_SIZE, CmdBuilder.HEADER_SIZE + ContentLength);
		IsValid = true;
	}
}
