package com.syritix.athenaclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

// Posts a text to a Handler: the text under "Message", the message type as what
public class StatusMessage {
	private Handler mHandler = null;

	public StatusMessage(Handler handler) {
		mHandler = handler;
	}

	public void Send(String Text, int What) {
		Bundle b = new Bundle();
		b.putString("Message", Text);
		Message msg = mHandler.obtainMessage(What);
		msg.setData(b);
		mHandler.sendMessage(msg);
	}
}
