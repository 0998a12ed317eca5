package com.syritix.athenaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import athenaserver.AthenaServer;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// UDP throughput tests that the stand-in commands, run by the client that the screen started
@RunWith(RobolectricTestRunner.class)
public class ThroughputTest {
	private static final String UPLINK_RESULT = "activity \\d+: received (\\d+), client sent (\\d+)";
	private static final String DOWNLINK_RESULT = "activity \\d+: sent (\\d+), client received (\\d+)";

	private final ByteArrayOutputStream mServerOutput = new ByteArrayOutputStream();
	private AthenaServer mServer;
	private ActivityController<MainActivity> mController;
	private MainActivity mScreen;

	@Before
	public void StartClient() throws Exception {
		mServer = new AthenaServer(AthenaServer.DEFAULT_COMMAND_PORT, new PrintStream(mServerOutput, true));
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mScreen = mController.get();
		mScreen.mServerAddress.setText("127.0.0.1");
		mScreen.mServerPort.setText(String.valueOf(AthenaServer.DEFAULT_COMMAND_PORT));
		mScreen.mStartStop.performClick();
		// Not Licensed means the client has attached, so the server knows where to send commands.
		assertTrue(RealTime.WaitUntil(() -> mScreen.mConnectionStatus.getText().toString().equals("Not Licensed"), 6000));
	}

	@After
	public void Stop() {
		mController.destroy();
		mServer.Close();
	}

	private Matcher ServerPrints(String Regex) throws InterruptedException {
		// With (?m), ^ and $ match whole lines. reset re-reads the growing output on each poll,
		// and the returned matcher keeps the found match for group().
		Matcher line = Pattern.compile("(?m)^" + Regex + "$").matcher("");
		assertTrue(Regex, RealTime.WaitUntil(() -> line.reset(mServerOutput.toString()).find(), 15000));
		return line;
	}

	private boolean ScreenShows(String Message) throws InterruptedException {
		return RealTime.WaitUntil(() -> mScreen.mMessages.getText().toString().contains(Message + "\n"), 15000);
	}

	@Test
	public void UplinkAtAFixedIntervalIsCountedAlike() throws Exception {
		// The words are protocol, direction, duration in seconds, mode, interval and size. 0 0 is
		// the UDP uplink the screen reports.
		mServer.Command("test 0 0 2 0 10 512");
		ServerPrints("test 0 0 2 0 10 512: ACK");
		Matcher result = ServerPrints(UPLINK_RESULT);
		// Over loopback at a fixed interval, the uplink counts must be equal.
		assertEquals(result.group(1), result.group(2));
		assertTrue(Long.parseLong(result.group(1)) > 0);
		assertTrue(ScreenShows("UDP Uplink Test Finished"));
	}

	@Test
	public void DownlinkCountsWhatTheServerSent() throws Exception {
		mServer.Command("test 0 1 1 0 10 512");
		Matcher result = ServerPrints(DOWNLINK_RESULT);
		long received = Long.parseLong(result.group(2));
		assertTrue(received > 0);
		// The downlink may lose packets, so it only needs received <= sent.
		assertTrue(received <= Long.parseLong(result.group(1)));
		assertTrue(ScreenShows("UDP Downlink Test Finished"));
	}

	@Test
	public void BiDirectionalV2RunsBothWaysWithTheServersBufferSizes() throws Exception {
		// Both directions open a socket with RXBUF 65536 and TXBUF 32768, and no other SOCKET line
		// may appear.
		mServer.Command("test2 0 2 1 0 10 512 65536 32768");
		assertTrue(Long.parseLong(ServerPrints(UPLINK_RESULT).group(1)) > 0);
		assertTrue(Long.parseLong(ServerPrints(DOWNLINK_RESULT).group(2)) > 0);
		assertTrue(ScreenShows("UDP Bi-Directional Test Finished"));
		assertEquals(2, ShadowLog.getLogsForTag("Athena").stream()
				.filter(log -> log.msg.startsWith("SOCKET: ") && log.msg.contains(" RxBuffer: 65536, TxBuffer: 32768,")).count());
		assertEquals(2, ShadowLog.getLogsForTag("Athena").stream().filter(log -> log.msg.startsWith("SOCKET: ")).count());
	}

	@Test
	public void SecondTestWhileOneRunsIsRefusedAndRunsAfterIt() throws Exception {
		mServer.Command("test 0 0 2 0 10 512");
		// The first test is acked before this is sent, so this one arrives while the first runs.
		mServer.Command("test 0 1 1 0 10 512");
		ServerPrints("test 0 1 1 0 10 512: TEST_IN_PROGRESS");
		ServerPrints(UPLINK_RESULT);
		assertTrue(ScreenShows("UDP Uplink Test Finished"));

		// The same command is accepted once the first test has finished.
		mServer.Command("test 0 1 1 0 10 512");
		ServerPrints("test 0 1 1 0 10 512: ACK");
		ServerPrints(DOWNLINK_RESULT);
	}

	@Test
	public void TcpTestIsAnnouncedAndHoldsUpNoLaterTest() throws Exception {
		mServer.Command("test 1 0 1 0 10 512");
		ServerPrints("test 1 0 1 0 10 512: ACK");
		assertTrue(ScreenShows("TCP Uplink Test Starting"));

		// The TCP test must not leave a test in progress, so this one is acked.
		mServer.Command("test 0 0 2 0 10 512");
		ServerPrints("test 0 0 2 0 10 512: ACK");
	}

	@Test
	public void UplinkInAModeThatSendsNoTrafficStillCompletes() throws Exception {
		mServer.Command("test 0 0 2 2 10 512");
		// No traffic flows in this mode, yet the complete still reports 0 and 0.
		ServerPrints("activity \\d+: received 0, client sent 0");
	}

	@Test
	public void TestsThatHaveNotRunCanBeAborted() {
		Handler handler = new Handler(Looper.getMainLooper());
		// These are never started, so interrupt must not throw on a test that has not run.
		new UdpUplink(1, 0, 10, "127.0.0.1", 11016, 10, 512, 1, handler, 0, 0).interrupt();
		new UdpBiDirectional(1, "127.0.0.1", 11016, 10, 512, 512, 0, 10, 1, handler).interrupt();
	}

	@Test
	public void AbortedBiDirectionalTestStopsBothWays() throws Exception {
		UdpBiDirectional test = new UdpBiDirectional(99, "127.0.0.1", 11016, 60, 512, 512, 0, 10, 1, new Handler(Looper.getMainLooper()));
		test.start();
		// Both directions log TEST STARTED before the abort, and the thread must then end within 8
		// s.
		assertTrue(RealTime.WaitUntil(() -> ShadowLog.getLogsForTag("Athena").stream()
				.filter(log -> log.msg.endsWith("linkTest - TEST STARTED")).count() == 2, 10000));
		test.interrupt();
		assertTrue(RealTime.WaitUntil(() -> !test.isAlive(), 8000));
	}
}
