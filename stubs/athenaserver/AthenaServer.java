/*
 * STAND-IN for the Athena test server. The real server can't be had here: this small program
 * takes its place so that the Athena client can run. It is not the server and holds no Android
 * licence: it answers every ATTACH with NOT_LICENSED, and nothing makes it do otherwise.
 *
 * Start it:  java stubs/athenaserver/AthenaServer.java [command port, default 11000]
 * Then type one command a line; each goes to the last client that attached:
 *   ping, release, logs (REQUEST_DEBUG_LOGS), send ID (any command id, no content), quit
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
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AthenaServer {
	public static final int DEFAULT_COMMAND_PORT = 11000;

	private static final int ACK = 1;
	private static final int REQUEST_DEBUG_LOGS = 2;
	private static final int ATTACH = 100;
	private static final int RELEASE = 102;
	private static final int PING = 301;
	private static final int ERROR = -1;
	private static final int COMMAND_NOT_SUPPORTED = -2;
	private static final int NOT_LICENSED = -3;
	private static final int TEST_IN_PROGRESS = -100;

	private static final int HEADER_SIZE = 10;
	private static final int TRIES = 3;
	private static final int REPLY_TIMEOUT = 1000;

	private final DatagramSocket mCommandSocket;
	private final PrintStream mOut;
	private final AtomicInteger mLastKey = new AtomicInteger(new Random().nextInt(1 << 30));
	private final BlockingQueue<int[]> mReplies = new LinkedBlockingQueue<>();
	private volatile SocketAddress mClient = null;

	public AthenaServer(int CommandPort, PrintStream Out) throws SocketException {
		mOut = Out;
		mCommandSocket = new DatagramSocket(CommandPort);
		Serve(mCommandSocket, this::ServeCommand);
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

	private static void Reply(DatagramSocket Socket, SocketAddress To, int Key, int Command, byte[] Content) throws Exception {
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
				Reply(Socket, mClient, key, NOT_LICENSED, new byte[0]);
				break;
			case ERROR:
				byte[] text = new byte[header[2]];
				Command.get(text);
				mOut.println("error from client: " + new String(text, StandardCharsets.UTF_8));
				Reply(Socket, Packet.getSocketAddress(), key, ACK, new byte[0]);
				break;
			default:
				mReplies.add(new int[] { key, header[1] });
		}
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
			case "quit":
				Close();
				return false;
			case "":
				break;
			default:
				mOut.println("commands: ping, release, logs, send ID, quit");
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
			Reply(mCommandSocket, client, key, CommandId, Content);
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
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_COMMAND_PORT;
		AthenaServer server = new AthenaServer(port, System.out);
		System.out.println("Athena stand-in server: commands on UDP port " + port + " (no Android licence: attaches get NOT_LICENSED)");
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
