package com.syritix.athenaclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.TextView;

import athenaserver.AthenaServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

// The app's screen starts and stops the client, which keeps its debug log files
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private AthenaServer mServer;
	private ActivityController<MainActivity> mController;
	private MainActivity mScreen;

	@Before
	public void Open() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mServer = new AthenaServer(AthenaServer.DEFAULT_COMMAND_PORT, System.out);
		mController = Robolectric.buildActivity(MainActivity.class).setup();
		mScreen = mController.get();
	}

	@After
	public void Close() {
		// The activity is destroyed before the server is closed.
		mController.destroy();
		mServer.Close();
	}

	private void Press(String Port) {
		mScreen.mServerAddress.setText("127.0.0.1");
		mScreen.mServerPort.setText(Port);
		mScreen.mClientName.setText("screen");
		mScreen.mStartStop.performClick();
	}

	// A status, or a line of the messages
	private boolean Shows(TextView View, String Text) throws InterruptedException {
		// Wrapping in newlines matches whole lines only, so "Running" does not match "Not
		// Running".
		return RealTime.WaitUntil(() -> ("\n" + View.getText() + "\n").contains("\n" + Text + "\n"), 6000);
	}

	@Test
	public void StartShowsRunningThenNotLicensedAndStopShowsNotRunning() throws Exception {
		Press(String.valueOf(AthenaServer.DEFAULT_COMMAND_PORT));
		assertTrue(Shows(mScreen.mClientStatus, "Running"));
		assertTrue(Shows(mScreen.mConnectionStatus, "Not Licensed"));
		assertTrue(Shows(mScreen.mMessages, "Android License Not Installed"));

		mScreen.mStartStop.performClick();
		assertTrue(Shows(mScreen.mClientStatus, "Not Running"));
		assertTrue(Shows(mScreen.mConnectionStatus, "Not Connected"));
		assertTrue(Shows(mScreen.mMessages, "Athena Client Stopped"));
	}

	@Test
	public void EmptyPortShowsAMessageAndStartsNothing() throws Exception {
		Press("");
		assertTrue(Shows(mScreen.mMessages, "The server port must be a number"));
		assertEquals("Start", mScreen.mStartStop.getText().toString());
		// No AthenaService was built, because its constructor's log line is missing.
		assertTrue(ShadowLog.getLogsForTag("Athena").stream().noneMatch(log -> log.msg.equals("AthenaService - Constructor")));
	}

	@Test
	public void LogFileIsWrittenAndTheOldestOfTenIsDeleted() throws Exception {
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SyriTix");
		folder.mkdirs();
		File[] old = new File[10];
		for (int i = 0; i < old.length; i++) {
			// The names run from AthenaClientLog_202001010010 to ...19, with 12 digits, as the
			// pattern below requires.
			old[i] = new File(folder, "AthenaClientLog_2020010100" + (10 + i) + ".txt");
			old[i].createNewFile();
			// Each file is a minute newer than the one before, so old[0] is the oldest.
			old[i].setLastModified(1577836800000L + i * 60000L);
		}

		Press(String.valueOf(AthenaServer.DEFAULT_COMMAND_PORT));
		assertTrue(Shows(mScreen.mClientStatus, "Running"));
		mScreen.mStartStop.performClick();
		assertTrue(Shows(mScreen.mClientStatus, "Not Running"));

		// With ten old logs, only the oldest is deleted.
		assertFalse(old[0].exists());
		assertTrue(old[1].exists());
		// The new log is the one file matching the pattern that was not made above.
		File[] written = folder.listFiles((dir, name) -> name.matches("AthenaClientLog_\\d{12}\\.txt") && !Arrays.asList(old).contains(new File(dir, name)));
		assertEquals(1, written.length);
		// Log lines end with \r\n.
		assertTrue(new String(Files.readAllBytes(written[0].toPath())).contains(" - AthenaService - run()\r\n"));
	}
}
