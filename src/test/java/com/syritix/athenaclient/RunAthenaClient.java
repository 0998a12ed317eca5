package com.syritix.athenaclient;

import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/*
 * Runs the app here, with Robolectric as its host: plain `mvn test` leaves it out. README has its command:
 *   mvn -B -q test -Dtest=RunAthenaClient -Dathena.server=127.0.0.1 -Dathena.port=11000 -Dathena.name=robolectric -Dathena.seconds=120
 * It fills in the screen, presses Start, prints each new line that the screen shows, presses Stop after
 * the given seconds and prints the path of the debug log file, which it keeps in target/.
 */
@RunWith(RobolectricTestRunner.class)
public class RunAthenaClient {
	/**
	 * This is the last text printed for each view. Messages only grow, so only the new end of that
	 * text is printed.
	 */
	private final String[] mShown = { "", "", "" };

	@Test
	public void Run() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
		screen.mServerAddress.setText(System.getProperty("athena.server", "127.0.0.1"));
		screen.mServerPort.setText(System.getProperty("athena.port", "11000"));
		screen.mClientName.setText(System.getProperty("athena.name", "robolectric"));
		screen.mStartStop.performClick();
		// The button still reads Start, so the screen refused to start the client.
		if (screen.mStartStop.getText().toString().equals("Start")) {
			Print(screen);	// the screen refused to start the client: nothing to wait for
			return;
		}

		long stop = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("athena.seconds", "120"));
		// Print always returns true, so only the time ends this wait. Long.MAX_VALUE gives it no
		// timeout of its own.
		RealTime.WaitUntil(() -> Print(screen) && System.currentTimeMillis() >= stop, Long.MAX_VALUE);
		screen.mStartStop.performClick();
		RealTime.WaitUntil(() -> Print(screen) && screen.mMessages.getText().toString().contains("Athena Client Stopped"), 10000);

		// Robolectric deletes its storage at exit: the log is kept in target/
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "SyriTix");
		for (File log : folder.listFiles()) {
			Path kept = Files.copy(log.toPath(), Paths.get("target", log.getName()), StandardCopyOption.REPLACE_EXISTING);
			System.out.println("Debug log file: " + kept.toAbsolutePath());
		}
	}

	// Prints what the screen shows that it has not printed yet
	private boolean Print(MainActivity Screen) {
		TextView[] views = { Screen.mClientStatus, Screen.mConnectionStatus, Screen.mMessages };
		String[] names = { "Client status: ", "Connection status: ", "" };
		for (int i = 0; i < views.length; i++) {
			String text = views[i].getText().toString();
			// Statuses are printed whole when they change. Messages are printed as a suffix when
			// they grow. A shorter text prints nothing but still resets mShown.
			if (i < 2 && !text.equals(mShown[i])) {
				System.out.println(names[i] + text);
			} else if (i == 2 && text.length() > mShown[i].length()) {
				System.out.print(text.substring(mShown[i].length()));
			}
			mShown[i] = text;
		}
		return true;
	}
}
