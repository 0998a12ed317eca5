/*
 * STAND-IN for the Athena test server. The real server can't be had here: this small program
 * takes its place so that the Athena client can run. It is not the server and holds no Android
 * licence: it answers every ATTACH with NOT_LICENSED, and nothing makes it do otherwise.
 * It serves the UDP throughput tests' ports too: 11016 (uplink) and 11006 (downlink).
 *
 * Start it:  java stubs/athenaserver/AthenaServer.java [command port, default 11000]
 * Then type one command a line; each goes to the last client that attached:
 *   ping, release, logs (REQUEST_DEBUG_LOGS), send ID (any command id, no content), quit,
 *   test PROTOCOL DIRECTION DURATION MODE INTERVAL SIZE (THROUGHPUT_TEST),
 *   test2 PROTOCOL DIRECTION DURATION MODE INTERVAL SIZE RXBUF TXBUF (THROUGHPUT_TEST_V2)
 */
package athenaserver;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class AthenaServer {
	public static final int DEFAULT_COMMAND_PORT = 11000;
	public static final int UPLINK_TEST_PORT = 11016;
	public static final int DOWNLINK_TEST_PORT = 11006;

	private static final int ACK = 1;
	private static final int REQUEST_DEBUG_LOGS = 2;
	private static final int ATTACH = 100;
	private static final int RELEASE = 102;
	private static final int PING = 301;
	private static final int THROUGHPUT_TEST = 300;
	private static final int THROUGHPUT_TEST_V2 = 302;
	private static final int TEST_START = 200;
	private static final int TEST_COMPLETE = 202;
	private static final int ERROR = -1;
	private static final int COMMAND_NOT_SUPPORTED = -2;
	private static final int NOT_LICENSED = -3;
	private static final int TEST_IN_PROGRESS = -100;

	private static final int HEADER_SIZE = 10;
	private static final int TRIES = 3;
	private static final int REPLY_TIMEOUT = 1000;
	private static final int UDP_HEADER_SIZE = 42;
	private static final int MARKER_PACKETS = 10;

	private final DatagramSocket mCommandSocket;
	private final DatagramSocket mUplinkSocket;
	private final DatagramSocket mDownlinkSocket;
	private final PrintStream mOut;
	private final AtomicInteger mLastKey = new AtomicInteger(new Random().nextInt(1 << 30));
	private final BlockingQueue<int[]> mReplies = new LinkedBlockingQueue<>();
	private volatile SocketAddress mClient = null;

	private final AtomicInteger mLastActivity = new AtomicInteger();
	// activity id: the downlink's duration, mode, interval and packet size, until its test starts
	private final Map<Integer, int[]> mDownlinkTests = new ConcurrentHashMap<>();
	private final Map<Integer, Long> mDownlinkSent = new ConcurrentHashMap<>();
	// the client's uplink test socket: the TRAFFIC packets received from it since its start command
	private final Map<SocketAddress, AtomicLong> mUplinkReceived = new ConcurrentHashMap<>();

	public AthenaServer(int CommandPort, PrintStream Out) throws SocketException {
		mOut = Out;
		mCommandSocket = new DatagramSocket(CommandPort);
		mUplinkSocket = new DatagramSocket(UPLINK_TEST_PORT);
		mDownlinkSocket = new DatagramSocket(DOWNLINK_TEST_PORT);
		Serve(mCommandSocket, this::ServeCommand);
		Serve(mUplinkSocket, this::ServeUplink);
		Serve(mDownlinkSocket, this::ServeDownlink);
	}

	// One thread a port: it hands each datagram to its server until the socket is closed
	private interface Server {
		void Receive(DatagramSocket Socket, DatagramPacket Packet, ByteBuffer Command) throws Exception;
	}

	private void Serve(DatagramSocket Socket, Server Server) {
		Thread thread = new Thread(() -> {
			byte[] data = new byte[65535];
			while (!Socket.isClosed()) {
				try {
					DatagramPacket packet = new DatagramPacket(data, data.length);
					Socket.receive(packet);
					Server.Receive(Socket, packet, ByteBuffer.wrap(data, 0, packet.getLength()));
				} catch (Exception e) {
					if (!Socket.isClosed()) {
						mOut.println("port " + Socket.getLocalPort() + ": " + e);
					}
				}
			}
		}, "AthenaServer port " + Socket.getLocalPort());
		thread.setDaemon(true);
		thread.start();
	}

	// A command's header, or null: marker 0xA5 0x5A, int32 key, int16 command id, int16 content length
	private static int[] ParseHeader(ByteBuffer Command) {
		if (Command.remaining() < HEADER_SIZE || Command.getShort() != (short) 0xA55A) {
			return null;
		}
		int[] header = { Command.getInt(), Command.getShort(), Command.getShort() & 0xFFFF };
		return Command.remaining() >= header[2] ? header : null;
	}

	private static void Send(DatagramSocket Socket, SocketAddress To, int Key, int Command, byte[] Content) throws Exception {
		ByteBuffer data = ByteBuffer.allocate(HEADER_SIZE + Content.length);
		data.putShort((short) 0xA55A).putInt(Key).putShort((short) Command).putShort((short) Content.length).put(Content);
		Socket.send(new DatagramPacket(data.array(), data.capacity(), To));
	}

	private void ServeCommand(DatagramSocket Socket, DatagramPacket Packet, ByteBuffer Command) throws Exception {
		int[] header = ParseHeader(Command);
		if (header == null) {
			mOut.println("not a command, " + Packet.getLength() + " bytes from " + Packet.getSocketAddress());
			return;
		}
		int key = header[0];
		switch (header[1]) {
			case ATTACH:
				int protocol = Command.getShort();
				int systemResource = Command.getShort();
				byte[] name = new byte[header[2] - 4];
				Command.get(name);
				mClient = Packet.getSocketAddress();
				mOut.println("attach from " + mClient + ": client " + new String(name, StandardCharsets.UTF_8)
						+ ", protocol " + protocol + ", system resource " + systemResource + " - NOT_LICENSED");
				Send(Socket, mClient, key, NOT_LICENSED, new byte[0]);
				break;
			case ERROR:
				byte[] text = new byte[header[2]];
				Command.get(text);
				mOut.println("error from client: " + new String(text, StandardCharsets.UTF_8));
				Send(Socket, Packet.getSocketAddress(), key, ACK, new byte[0]);
				break;
			default:
				mReplies.add(new int[] { key, header[1] });
		}
	}

	private static boolean StartsWith(ByteBuffer Data, String Marker) {
		for (int i = 0; i < Marker.length(); i++) {
			if (Data.remaining() <= i || Data.get(Data.position() + i) != Marker.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	private static byte[] MarkedPacket(String Marker, int PacketSize) {
		byte[] data = new byte[Math.max(PacketSize - UDP_HEADER_SIZE, Marker.length())];
		System.arraycopy(Marker.getBytes(StandardCharsets.US_ASCII), 0, data, 0, Marker.length());
		return data;
	}

	// Uplink test port: start (200) and complete (202) are acked; TRAFFIC packets are counted between them
	private void ServeUplink(DatagramSocket Socket, DatagramPacket Packet, ByteBuffer Data) throws Exception {
		SocketAddress client = Packet.getSocketAddress();
		if (StartsWith(Data, "TRAFFIC")) {
			AtomicLong received = mUplinkReceived.get(client);
			if (received != null) {
				received.incrementAndGet();
			}
			return;
		}
		int[] header = ParseHeader(Data);
		if (header == null) {
			return;
		}
		Data.getShort();
		int activity = Data.getShort();
		if (header[1] == TEST_START) {
			mUplinkReceived.putIfAbsent(client, new AtomicLong());
		} else if (header[1] == TEST_COMPLETE) {
			AtomicLong received = mUplinkReceived.remove(client);
			if (received != null) {
				mOut.println("activity " + activity + ": received " + received + ", client sent " + Data.getLong());
			}
		}
		Send(Socket, client, header[0], ACK, new byte[0]);
	}

	// Downlink test port: start (200) is acked and the test's traffic sent; complete (202) is acked
	private void ServeDownlink(DatagramSocket Socket, DatagramPacket Packet, ByteBuffer Data) throws Exception {
		int[] header = ParseHeader(Data);
		if (header == null) {
			return;
		}
		Data.getShort();
		int activity = Data.getShort();
		SocketAddress client = Packet.getSocketAddress();
		Send(Socket, client, header[0], ACK, new byte[0]);
		if (header[1] == TEST_START) {
			int[] test = mDownlinkTests.remove(activity);
			if (test != null) {
				Thread sender = new Thread(() -> SendDownlink(Socket, client, activity, test), "AthenaServer downlink " + activity);
				sender.setDaemon(true);
				sender.start();
			}
		} else if (header[1] == TEST_COMPLETE) {
			Long sent = mDownlinkSent.remove(activity);
			if (sent != null) {
				mOut.println("activity " + activity + ": sent " + sent + ", client received " + Data.getLong());
			}
		}
	}

	// START packets, traffic for the test's duration (mode 0: one each interval; 1: continuous), END packets
	private void SendDownlink(DatagramSocket Socket, SocketAddress Client, int Activity, int[] Test) {
		long sent = 0;
		try {
			byte[] start = MarkedPacket("START", Test[3]);
			for (int i = 0; i < MARKER_PACKETS; i++) {
				Socket.send(new DatagramPacket(start, start.length, Client));
			}
			byte[] traffic = MarkedPacket("TRAFFIC", Test[3]);
			long end = System.currentTimeMillis() + Test[0] * 1000L;
			while (System.currentTimeMillis() < end) {
				Socket.send(new DatagramPacket(traffic, traffic.length, Client));
				sent++;
				if (Test[1] == 0) {
					Thread.sleep(Test[2]);
				}
			}
			mDownlinkSent.put(Activity, sent);
			byte[] stop = MarkedPacket("END", Test[3]);
			for (int i = 0; i < MARKER_PACKETS; i++) {
				Socket.send(new DatagramPacket(stop, stop.length, Client));
			}
		} catch (Exception e) {
			mOut.println("activity " + Activity + ": " + e);
		}
	}

	// A throughput test's content: the same mode, interval and size downlink and uplink, burst 0, ratio 0
	private byte[] TestContent(boolean V2, String[] Words) {
		int[] value = new int[Words.length - 1];
		for (int i = 0; i < value.length; i++) {
			value[i] = Integer.parseInt(Words[i + 1]);
		}
		int activity = mLastActivity.incrementAndGet();
		mDownlinkTests.put(activity, new int[] { value[2], value[3], value[4], value[5] });

		ByteBuffer content = ByteBuffer.allocate(64);
		content.putShort((short) activity).putShort((short) value[0]).putShort((short) value[1]).putShort((short) value[2]);
		for (int direction = 0; direction < 2; direction++) {
			content.putShort((short) value[3]).putShort((short) value[4]).putShort((short) value[5]).putShort((short) 0).putShort((short) 0);
			if (V2) {
				content.putInt(value[6]).putInt(value[7]);
			}
		}
		mOut.println(Words[0] + ": activity " + activity);
		return Arrays.copyOf(content.array(), content.position());
	}

	// An operator's command line; false once it was quit
	public boolean Command(String Line) throws Exception {
		String[] words = Line.trim().split("\\s+");
		switch (words[0]) {
			case "ping":
				SendToClient(Line, PING, new byte[0]);
				break;
			case "release":
				SendToClient(Line, RELEASE, new byte[0]);
				break;
			case "logs":
				SendToClient(Line, REQUEST_DEBUG_LOGS, new byte[0]);
				break;
			case "send":
				SendToClient(Line, Integer.parseInt(words[1]), new byte[0]);
				break;
			case "test":
			case "test2":
				boolean v2 = words[0].equals("test2");
				if (words.length != (v2 ? 9 : 7)) {
					mOut.println("test PROTOCOL DIRECTION DURATION MODE INTERVAL SIZE, test2 ... SIZE RXBUF TXBUF");
					break;
				}
				SendToClient(Line, v2 ? THROUGHPUT_TEST_V2 : THROUGHPUT_TEST, TestContent(v2, words));
				break;
			case "quit":
				Close();
				return false;
			case "":
				break;
			default:
				mOut.println("commands: ping, release, logs, send ID, test ..., test2 ..., quit");
		}
		return true;
	}

	// Sends a command with a new key, again until a reply with that key comes
	private void SendToClient(String What, int CommandId, byte[] Content) throws Exception {
		SocketAddress client = mClient;
		if (client == null) {
			mOut.println(What + ": no client has attached");
			return;
		}
		int key = mLastKey.incrementAndGet();
		mReplies.clear();
		for (int tries = 0; tries < TRIES; tries++) {
			Send(mCommandSocket, client, key, CommandId, Content);
			long end = System.currentTimeMillis() + REPLY_TIMEOUT;
			int[] reply;
			while ((reply = mReplies.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (reply[0] == key) {
					mOut.println(What + ": " + ReplyName(reply[1]));
					return;
				}
			}
		}
		mOut.println(What + ": no reply");
	}

	private static String ReplyName(int CommandId) {
		switch (CommandId) {
			case ACK:
				return "ACK";
			case COMMAND_NOT_SUPPORTED:
				return "COMMAND_NOT_SUPPORTED";
			case TEST_IN_PROGRESS:
				return "TEST_IN_PROGRESS";
			default:
				return "command " + CommandId;
		}
	}

	public void Close() {
		mCommandSocket.close();
		mUplinkSocket.close();
		mDownlinkSocket.close();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_COMMAND_PORT;
		AthenaServer server = new AthenaServer(port, System.out);
		System.out.println("Athena stand-in server: commands on UDP port " + port + ", tests on " + UPLINK_TEST_PORT + " (uplink) and "
				+ DOWNLINK_TEST_PORT + " (downlink); no Android licence: attaches get NOT_LICENSED");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			try {
				if (!server.Command(line)) {
					return;
				}
			} catch (Exception e) {
				System.out.println(line + ": " + e);
			}
		}
		server.Close();
	}
}
