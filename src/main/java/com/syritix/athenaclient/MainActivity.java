/*
 * Builds its form in code and starts one AthenaService from the entered address, port, name and
 * flag. mService is non-null exactly while that client runs, and the button reads Stop then. The
 * service reports back through mHandler, on the main looper, where the views may be changed.
 */
package com.syritix.athenaclient;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// The launcher screen: starts and stops the Athena client and shows what it reports
public class MainActivity extends Activity {
	EditText mServerAddress = null;
	EditText mServerPort = null;
	EditText mClientName = null;
	CheckBox mSystemResource = null;
	Button mStartStop = null;
	TextView mClientStatus = null;
	TextView mConnectionStatus = null;
	TextView mMessages = null;

	private AthenaService mService = null;

	// Puts the statuses in their places and appends the other messages
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// StatusMessage puts the text under "Message" and the type in what, and what picks the
			// view.
			String text = msg.getData().getString("Message");
			switch (msg.what) {
				case AthenaService.CLIENT_STATUS_MSG:
					mClientStatus.setText(text);
				break;

				case AthenaService.CONNECTION_STATUS_MSG:
					mConnectionStatus.setText(text);
				break;

				default:
					mMessages.append(text + "\n");
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		mServerAddress = AddField(layout, "Server address", InputType.TYPE_CLASS_TEXT);
		mServerPort = AddField(layout, "Server port", InputType.TYPE_CLASS_NUMBER);
		mClientName = AddField(layout, "Client name", InputType.TYPE_CLASS_TEXT);

		mSystemResource = new CheckBox(this);
		mSystemResource.setText("System resource");
		layout.addView(mSystemResource);

		mStartStop = new Button(this);
		mStartStop.setText("Start");
		mStartStop.setOnClickListener(v -> StartStop());
		layout.addView(mStartStop);

		mClientStatus = new TextView(this);
		mClientStatus.setText("Not Running");
		layout.addView(mClientStatus);
		mConnectionStatus = new TextView(this);
		mConnectionStatus.setText("Not Connected");
		layout.addView(mConnectionStatus);
		mMessages = new TextView(this);
		layout.addView(mMessages);

		// The ScrollView wraps the whole form so the appended messages stay reachable as the log
		// grows.
		ScrollView scroll = new ScrollView(this);
		scroll.addView(layout);
		setContentView(scroll);
	}

	private EditText AddField(LinearLayout Layout, String Hint, int Type) {
		EditText field = new EditText(this);
		field.setHint(Hint);
		field.setInputType(Type);
		Layout.addView(field);
		return field;
	}

	private void StartStop() {
		if (mService != null) {
			Stop();
			return;
		}

		String address = mServerAddress.getText().toString().trim();
		int port;
		// The port is checked first: an empty field or "80a" fails parsing and nothing starts; the
		// address must then be non-blank.
		try {
			port = Integer.parseInt(mServerPort.getText().toString().trim());
		} catch (NumberFormatException e) {
			mMessages.append("The server port must be a number\n");
			return;
		}
		if (address.isEmpty()) {
			mMessages.append("Enter the server address\n");
			return;
		}

		// The name may be blank; it is passed trimmed.
		mService = new AthenaService(this, mHandler, address, port, mClientName.getText().toString().trim(), mSystemResource.isChecked());
		mService.start();
		mStartStop.setText("Stop");
	}

	// AthenaService.interrupt() waits for the command thread: it runs off the UI thread
	private void Stop() {
		// mService is cleared at once, so the next click starts a new service while the old one
		// stops on its own thread.
		final AthenaService service = mService;
		mService = null;
		new Thread(service::interrupt).start();
		mStartStop.setText("Start");
	}

	@Override
	protected void onDestroy() {
		// Stops a running client so it does not outlive this screen.
		if (mService != null) {
			Stop();
		}
		super.onDestroy();
	}
}
