package com.syritix.athenaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import athenaserver.AthenaServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The client's command channel, through AthenaService started with a Handler as the screen starts it
@RunWith(RobolectricTestRunner.class)
public class CommandChannelTest {
	private static final int PORT = AthenaServer.DEFAULT_COMMAND_PORT;

	/**
	 * The server's PrintStream flushes on every println, so polling toString() sees each line as
	 * soon as it is printed.
	 */
	private final ByteArrayOutputStream mServerOutput = new ByteArrayOutputStream();
	/**
	 * The Handler adds lines while the test reads them with contains, indexOf and subList, so a
	 * copy-on-write list needs no lock.
	 */
	private final List<String> mScreen = new CopyOnWriteArrayList<>();
	private AthenaServer mServer;
	private AthenaService mService;

	@Before
	public void StartServer() throws Exception {
		mServer = new AthenaServer(PORT, new PrintStream(mServerOutput, true));
	}

	@After
	public void Stop() {
		// Every test calls StartClient, so mService is set here; a test that starts no client
		// would throw here.
		if (mService.isAlive()) {
			mService.interrupt();
		}
		mServer.Close();
	}

	private void StartClient(int Port) {
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The key is "what text", the same form that Shown looks for.
				mScreen.add(msg.what + " " + msg.getData().getString("Message"));
			}
		};
		mService = new AthenaService(RuntimeEnvironment.getApplication(), screen, "127.0.0.1", Port, "robo", true);
		mService.start();
	}

	private boolean Shown(int What, String Text) throws InterruptedException {
		return RealTime.WaitUntil(() -> mScreen.contains(What + " " + Text), 12000);
	}

	private boolean ServerPrinted(String Line) throws InterruptedException {
		// The trailing newline means the whole line has been printed, not just its start.
		return RealTime.WaitUntil(() -> mServerOutput.toString().contains(Line + "\n"), 5000);
	}

	@Test
	public void AttachIsAnsweredNotLicensedAndWithNoServerIsNotConnected() throws Exception {
		StartClient(PORT);
		assertTrue(Shown(AthenaService.CLIENT_STATUS_MSG, "Running"));
		assertTrue(Shown(AthenaService.COMMAND_MSG, "Athena Client Started"));
		assertTrue(Shown(AthenaService.CONNECTION_STATUS_MSG, "Not Licensed"));
		assertTrue(Shown(AthenaService.COMMAND_MSG, "Android License Not Installed"));
		// The server prints the attach line before it sends NOT_LICENSED, so the line is already
		// there once the screen shows Not Licensed.
		assertTrue(mServerOutput.toString().contains(": client robo, protocol 1, system resource 1 - NOT_LICENSED"));
		mService.interrupt();
		assertTrue(Shown(AthenaService.COMMAND_MSG, "Athena Client Stopped"));

		mScreen.clear();
		// Nothing listens on PORT + 1, so the attach gets no reply at all.
		StartClient(PORT + 1);
		assertTrue(Shown(AthenaService.CONNECTION_STATUS_MSG, "Not Connected"));
		assertFalse(mScreen.contains(AthenaService.CONNECTION_STATUS_MSG + " Not Licensed"));
	}

	@Test
	public void ServerCommandsAreAnswered() throws Exception {
		StartClient(PORT);
		assertTrue(Shown(AthenaService.CONNECTION_STATUS_MSG, "Not Licensed"));

		// Command blocks until the reply comes or its tries run out, so these four go out one
		// after another.
		mServer.Command("ping");
		mServer.Command("logs");
		mServer.Command("release");
		mServer.Command("send 999");
		assertTrue(ServerPrinted("ping: ACK"));
		assertTrue(ServerPrinted("logs: ACK"));
		assertTrue(ServerPrinted("release: ACK"));
		assertTrue(ServerPrinted("send 999: COMMAND_NOT_SUPPORTED"));
		assertTrue(Shown(AthenaService.COMMAND_MSG, "Released by Server"));
		assertTrue(Shown(AthenaService.COMMAND_MSG, "Unknown Command Received: 999"));
		// Release must move the status from Not Licensed to Not Connected, so Not Connected has to
		// come after it.
		int licensed = mScreen.indexOf(AthenaService.CONNECTION_STATUS_MSG + " Not Licensed");
		assertTrue(mScreen.subList(licensed, mScreen.size()).contains(AthenaService.CONNECTION_STATUS_MSG + " Not Connected"));
	}

	@Test
	public void CommandWithAHandledKeyIsAckedAgainNotRunAgain() throws Exception {
		// The test acts as the server itself, so it can pick the keys and send the same command
		// twice.
		try (DatagramSocket server = new DatagramSocket(PORT + 2, InetAddress.getLoopbackAddress())) {
			StartClient(PORT + 2);
			byte[] data = new byte[100];
			DatagramPacket attach = new DatagramPacket(data, data.length);
			server.receive(attach);
			assertEquals(AthenaService.ATTACH, new CmdParser(data).CommandID);

			int[] commands = { AthenaService.RELEASE, 999 };
			int[] replies = { AthenaService.ACK, AthenaService.COMMAND_NOT_SUPPORTED };
			for (int i = 0; i < commands.length; i++) {
				// Each command has its own key, 42 for RELEASE and 43 for 999, and each is sent
				// twice.
				byte[] command = CmdBuilder.Construct(42 + i, commands[i], new byte[0]);
				for (int times = 0; times < 2; times++) {
					server.send(new DatagramPacket(command, command.length, attach.getSocketAddress()));
					CmdParser reply;
					do {
						server.receive(new DatagramPacket(data, data.length));
						reply = new CmdParser(data);
					} while (reply.CommandID == AthenaService.ATTACH);
					assertEquals(replies[i], reply.CommandID);
					assertEquals(42 + i, reply.Key);
				}
			}
			assertTrue(Shown(AthenaService.COMMAND_MSG, "Unknown Command Received: 999"));
			// Both copies were answered above, but each command ran only once.
			assertEquals(1, Collections.frequency(mScreen, AthenaService.COMMAND_MSG + " Released by Server"));
			assertEquals(1, Collections.frequency(mScreen, AthenaService.COMMAND_MSG + " Unknown Command Received: 999"));
		}
	}

	@Test
	public void StoppingEndsTheCommandThread() throws Exception {
		StartClient(PORT);
		assertTrue(Shown(AthenaService.CLIENT_STATUS_MSG, "Running"));
		mService.interrupt();
		assertTrue(Shown(AthenaService.CLIENT_STATUS_MSG, "Not Running"));
		assertTrue(Shown(AthenaService.CONNECTION_STATUS_MSG, "Not Connected"));
		assertTrue(Shown(AthenaService.COMMAND_MSG, "Athena Client Stopped"));
		assertTrue(ShadowLog.getLogsForTag("Athena").stream().anyMatch(log -> log.msg.equals("AthenaService - interrupt() - rxThread is dead")));
		mService.join(1000);
		assertFalse(mService.isAlive());
	}
}
