/*
 * Runs a bidirectional UDP test on its own thread, with one uplink and one downlink test thread
 * for each stream. run() starts a HandlerThread whose looper backs a local Handler. The child
 * tests post to that Handler, and an ERROR from any of them stops every stream and is passed on to
 * the remote handler. The children are all configured and started, then run() waits until none of
 * them is alive and reports COMPLETE. Interrupting this thread first interrupts any child tests
 * still alive.
 */
package com.syritix.athenaclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class UdpBiDirectional extends Thread
{
	//Private
	private String mServerAddress = "192.168.0.1";
	private int mTestPort = 11000;
	private int mDuration = 0;
	private int mPacketSizeDL = 1024;
	private int mPacketSizeUL = 1024;
	private int mFixedRate = 0;
	private int mInterval = 0;
	private int mNumberOfStreams = 1;
	private Handler mRemoteHandler = null;
	private Handler mLocalHandler = null;
	private int mNumberOfResults = 0;
	private long mResults[] = null;
	private Boolean mComplete[] = null;
	private UdpUplinkTest[] mUplinkTestArray = null;
	private UdpDownlinkTest[] mDownlinkTestArray = null;
	private StatusMessage mStatusMessage = null;
	private int mActivityId = 0;

	//Public
	public int DownlinkRxBufferSize = 0;
	public int DownlinkTxBufferSize = 0;
	public int UplinkRxBufferSize = 0;
	public int UplinkTxBufferSize = 0;
	
	//Constructor
	public UdpBiDirectional(final int _activityId, final String _serverAddress, final int _testPort, final int _duration, final int _packetSizeDL, final int _packetSizeUL, final int _fixedRate, final int _interval, final int _numberOfStreams, final Handler _handler)
	{
		mActivityId = _activityId;
		mServerAddress = _serverAddress;
		mTestPort = _testPort;
		mDuration = _duration;
		mPacketSizeDL = _packetSizeDL;
		mPacketSizeUL = _packetSizeUL;
		mFixedRate = _fixedRate;
		mInterval = _interval;
		mNumberOfStreams = _numberOfStreams;
		mRemoteHandler = _handler;
		mResults = new long[_numberOfStreams];
		mNumberOfResults = 0;
		mStatusMessage = new StatusMessage(_handler);
		// With 1024-byte downlink packets the receive buffer is 4000 * 1024 = 4,096,000 and the
		// transmit buffer is 102,400; both uplink sizes are 100 times the uplink packet size.
		DownlinkRxBufferSize = 4000 * _packetSizeDL;
		DownlinkTxBufferSize = 100 * _packetSizeDL;
		UplinkRxBufferSize = 100 * _packetSizeUL;
		UplinkTxBufferSize = 100 * _packetSizeUL;
	}

	//Abort Test
	@Override
	public void interrupt()
	{
		// Child tests are interrupted before this thread, so stopping the coordinator also stops
		// the streams it started.
		AbortTests();
		
		super.interrupt();
	}
	
	private void AbortTests() 
	{
		// The array checks let this run before run() has created the arrays, and while downlink
		// slots are not yet filled because uplink threads are started first.
		for(int i = 0; mUplinkTestArray != null && i < mNumberOfStreams; i++)
		{
			if(mUplinkTestArray[i] != null && mUplinkTestArray[i].isAlive())
				mUplinkTestArray[i].interrupt();
			if(mDownlinkTestArray != null && mDownlinkTestArray[i] != null && mDownlinkTestArray[i].isAlive())
				mDownlinkTestArray[i].interrupt();
		}
	}

	//Run
	public void run()
 	{
		// This thread supplies the looper that child tests post to, and the finally block quits it
		// however run() ends.
		final HandlerThread msgHandlerThread = new HandlerThread("SquareHandlerThread");
		
		try
		{
			msgHandlerThread.start();
			
			// getLooper() waits until the started thread has prepared its looper, so start() must
			// come before it.
			final Looper looper = msgHandlerThread.getLooper();
	
			//Message Handler
			mLocalHandler = new Handler(looper){
		       @Override		
			   public void handleMessage(Message msg) 
			   {
		    	   // Children report through a Bundle keyed by "Command", and only ERROR is acted
		    	   // upon.
		    	   int command = msg.getData().getInt("Command");
		    	   		    	   
		    	   switch(command){
		    	   	case AthenaService.ERROR: //Error Occurred
			    	   		AthenaService.writeToDebug("UdpBiDirectional Msg Handler - ERROR");
			    	   		// An error in one stream stops all streams, and the child's
			    	   		// "ErrorString" is then forwarded as an ERROR status.
			    	   		AbortTests();
			    	   		//Send up the error string.
			    	   		String ErrorString = msg.getData().getString("ErrorString");
			    	   		SendTestStatus(AthenaService.ERROR, ErrorString);
			    	   		break;
			    	   	
		    	   	default:
		    	   		AthenaService.writeToDebug("UdpBiDirectional Msg Handler - Unknown Command: " + command);
		    	   }
			   }			      	  	
			};

			//Create the tests
			mUplinkTestArray = new UdpUplinkTest[mNumberOfStreams];
			mDownlinkTestArray = new UdpDownlinkTest[mNumberOfStreams];
			SendTestStatus(AthenaService.STARTED);
			mStatusMessage.Send("UDP Bi-Directional Test Starting", AthenaService.COMMAND_MSG);
			
			//Start the uplink tests
			for(int i = 0; i < mNumberOfStreams; i++)
			{	
				// Each child gets the local handler and its stream index, and its fields are set
				// before start() so the thread sees them when it begins.
				mUplinkTestArray[i] = new UdpUplinkTest(mLocalHandler,i);
				mUplinkTestArray[i].mActivityId = mActivityId;
				mUplinkTestArray[i].mTrafficMode = mFixedRate;
				mUplinkTestArray[i].mInterval = mInterval;
				mUplinkTestArray[i].mDuration = mDuration;
				mUplinkTestArray[i].mPacketSize = mPacketSizeUL;
				// Ports come from fixed bases plus the stream index, not from mTestPort; with
				// three streams, uplink uses 11016 to 11018 and downlink uses 11006 to 11008.
				mUplinkTestArray[i].mTestPort = 11016 + i;
				mUplinkTestArray[i].mServerIP = mServerAddress;	
				mUplinkTestArray[i].mTxBufferSize = UplinkTxBufferSize;	
				mUplinkTestArray[i].mRxBufferSize = UplinkRxBufferSize;	
				mUplinkTestArray[i].setPriority(Thread.MIN_PRIORITY);
				mUplinkTestArray[i].start();
			}
			
			//Start the downlink tests
			for(int i = 0; i < mNumberOfStreams; i++)
			{	
				mDownlinkTestArray[i] = new UdpDownlinkTest(mLocalHandler,i);
				mDownlinkTestArray[i].mActivityId = mActivityId;
				mDownlinkTestArray[i].mDuration = mDuration;
				mDownlinkTestArray[i].mPacketSize = mPacketSizeDL;
				mDownlinkTestArray[i].mTestPort = 11006 + i;
				mDownlinkTestArray[i].mServerIP = mServerAddress;	
				mDownlinkTestArray[i].mRxBufferSize = DownlinkRxBufferSize;	
				mDownlinkTestArray[i].mTxBufferSize = DownlinkTxBufferSize;	
				mDownlinkTestArray[i].setPriority(Thread.MIN_PRIORITY);
				mDownlinkTestArray[i].start();
			}
			
			//Wait for all threads to finish
			Boolean ThreadsActive = true;
			
			// Repeats until one full pass finds no uplink or downlink thread alive for any stream.
			while(ThreadsActive)
			{
				ThreadsActive = false;
				
				for(int i = 0; i < mNumberOfStreams; i++)
				{	

					if(mUplinkTestArray[i].isAlive())
						ThreadsActive = true;
					
					if(mDownlinkTestArray[i].isAlive())
						ThreadsActive = true;
				}			
			}
			
			// Reached only if waiting ends without an exception; an exception skips both
			// completion messages.
			SendTestStatus(AthenaService.COMPLETE);
			mStatusMessage.Send("UDP Bi-Directional Test Finished", AthenaService.COMMAND_MSG);
		}
		catch(Exception e)
		{}
		finally
		{
			msgHandlerThread.quit();
		}
 	}

	//Send the test status back to the remote calling thread
	private void SendTestStatus(int TestStatus)
	{
		SendTestStatus(TestStatus, "OK");
	}

	//Send the test status back to the remote calling thread
	private void SendTestStatus(final int TestStatus, final String ErrorMessage)
	{
		// The remote handler gets TEST_STATUS_MSG with the status under "Command" and the text
		// under "ResultString"; the one-argument overload sends "OK".
		final Bundle b = new Bundle();
		b.putInt("Command", TestStatus);
		b.putString ("ResultString", ErrorMessage);
		final Message msg = mRemoteHandler.obtainMessage(AthenaService.TEST_STATUS_MSG);
		msg.setData(b);
		mRemoteHandler.sendMessage(msg);			
	}

}
