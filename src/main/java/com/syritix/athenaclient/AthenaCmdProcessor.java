/*
 * Runs the client's side of the command channel on its own thread: run blocks on one UDP socket,
 * parses each datagram with CmdParser and posts each valid command to the handler as an RX_COMMAND
 * message. The same socket, on a port the system picks, sends commands built by CmdBuilder to the
 * server. The attach key and content are kept between calls so that a resend repeats them.
 * interrupt closes the socket, and that is what ends the receive loop.
 */
package com.syritix.athenaclient;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// The command channel: one UDP socket to the Athena server; posts each command received to the service's Handler
public class AthenaCmdProcessor extends Thread {
	private static final int MAX_DATAGRAM_SIZE = 65535;

	private DatagramSocket mSocket = null;
	private InetAddress mServerAddress = null;
	private int mServerPort = 0;
	private Handler mHandler = null;
	private String mClientName = "";
	private boolean mSystemResource = false;

	private int mAttachKey = -1;
	private byte[] mAttachContent = null;

	public AthenaCmdProcessor(Context context, int port, String ip, Handler handler, String clientName, boolean systemResource) {
		mServerPort = port;
		mHandler = handler;
		mClientName = clientName;
		mSystemResource = systemResource;

		try {
			mSocket = new DatagramSocket();
			mServerAddress = InetAddress.getByName(ip);
		} catch (Exception e) {
			AthenaService.writeToDebug("AthenaCmdProcessor - Exception: " + e.getMessage());
		}
	}

	@Override
	public void run() {
		AthenaService.writeToDebug("AthenaCmdProcessor - run()");
		// One buffer serves every receive; copyOf trims it to this datagram, so no bytes left over
		// from a longer earlier one reach the parser.
		byte[] data = new byte[MAX_DATAGRAM_SIZE];

		// If the constructor failed, mSocket is null and the thread ends at once.
		while (!isInterrupted() && mSocket != null && !mSocket.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(data, data.length);
				mSocket.receive(packet);

				CmdParser command = new CmdParser(Arrays.copyOf(data, packet.getLength()));
				if (command.IsValid) {
					Bundle b = new Bundle();
					b.putInt("Command", command.CommandID);
					b.putInt("Key", command.Key);
					b.putInt("ContentLength", command.ContentLength);
					b.putByteArray("Content", command.Content);
					Message msg = mHandler.obtainMessage(AthenaService.RX_COMMAND);
					msg.setData(b);
					mHandler.sendMessage(msg);
				} else {
					AthenaService.writeToDebug("AthenaCmdProcessor - INVALID COMMAND, length: " + packet.getLength());
				}
			} catch (Exception e) {
				AthenaService.writeToDebug("AthenaCmdProcessor - receive Exception: " + e.getMessage());
			}
		}

		AthenaService.writeToDebug("AthenaCmdProcessor - stopped");
	}

	@Override
	public void interrupt() {
		super.interrupt();
		// Setting the interrupt flag does not wake a blocked receive; closing the socket does.
		if (mSocket != null) {
			mSocket.close();
		}
	}

	public void SendAttach(boolean Resend) {
		// A resend reuses the cached key and content; a first send, or a resend with nothing
		// cached, builds them anew. Example: name "ab" gives 6 content bytes and a 16-byte
		// datagram.
		if (!Resend || mAttachContent == null) {
			ByteBuilder bb = new ByteBuilder();
			bb.AddInt16(AthenaService.PROTOCOL_VERSION);
			bb.AddInt16(mSystemResource ? 1 : 0);
			bb.AddBytes(mClientName.getBytes(StandardCharsets.UTF_8));

			mAttachKey = KeyGenerator.NewKey();
			mAttachContent = bb.GetArray();
		}

		// Set before the send, so it is already in place if the reply comes back at once.
		AthenaService.ToBeAckedKey = mAttachKey;
		Send(mAttachKey, AthenaService.ATTACH, mAttachContent);
	}

	public void SendAck(int Key) {
		Send(Key, AthenaService.ACK, new byte[0]);
	}

	public void SendNAck(int Key) {
		Send(Key, AthenaService.COMMAND_NOT_SUPPORTED, new byte[0]);
	}

	public void SendTestInProgress(int Key) {
		Send(Key, AthenaService.TEST_IN_PROGRESS, new byte[0]);
	}

	public void SendErrorCmd(String ResultString) {
		// String.valueOf turns a null result into "null"; each error gets a fresh key.
		Send(KeyGenerator.NewKey(), AthenaService.ERROR, String.valueOf(ResultString).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Failures are only logged, so callers cannot tell whether a command left.
	 */
	private void Send(int Key, int Command, byte[] Content) {
		try {
			byte[] data = CmdBuilder.Construct(Key, Command, Content);
			mSocket.send(new DatagramPacket(data, data.length, mServerAddress, mServerPort));
		} catch (Exception e) {
			AthenaService.writeToDebug("AthenaCmdProcessor - Send " + Command + " Exception: " + e.getMessage());
		}
	}
}
