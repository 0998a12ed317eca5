/*
 * Runs a multi-stream UDP downlink test on its own thread, starting one UdpDownlinkTest per stream
 * on consecutive ports from mTestPort. Each test gets the traffic mode, burst duration,
 * traffic-to-pause ratio and buffer sizes. A HandlerThread-backed local Handler receives child
 * errors, stops every stream and forwards the error to the remote handler. COMPLETE is sent from
 * finally, so it goes out even when run() ends with an exception. After that, the object drops its
 * references and requests garbage collection.
 */
package com.syritix.athenaclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class UdpDownlink  extends Thread
{
	//Private
	private String mServerAddress = "192.168.0.1";
	private int mTestPort = 11000;
	private int mDuration = 0;
	private int mPacketSize = 1024;
	private int mNumberOfStreams = 1;
	private Handler mRemoteHandler = null;
	private Handler mLocalHandler = null;
	/**
	 * Static, so one array is shared by every instance and replaced whenever a run() creates it.
	 */
	private static UdpDownlinkTest[] mTest = null;
	private int mActivityId = 0;
	private int mTrafficMode = 0;
	private int mBurstDuration = 0;
	private int mTrafficToPauseRatio = 0;
	private StatusMessage mStatusMessage = null;
	private int mRxBufferSize = 0; 
	private int mTxBufferSize = 0; 

	//Constructors
	public UdpDownlink(final int _activityId, final int _trafficMode, final String _serverAddress, final int _testPort, final int _duration, final int _packetSize, final int _noOfStreams, final Handler _handler, final int _burstDuration, final int _trafficToPauseRatio)
	{
		mActivityId = _activityId;
		mTrafficMode = _trafficMode;
		mServerAddress = _serverAddress;
		mTestPort = _testPort;
		mDuration = _duration;
		mPacketSize = _packetSize;
		mNumberOfStreams = _noOfStreams;
		mRemoteHandler = _handler;
		mBurstDuration = _burstDuration;
		mTrafficToPauseRatio = _trafficToPauseRatio;
		// Default sizing: a packet size of 1024 gives a receive buffer of 4,096,000 and a transmit
		// buffer of 102,400.
		mRxBufferSize = 4000 * _packetSize; 
		mTxBufferSize = 100 * _packetSize; 
		mStatusMessage = new StatusMessage(_handler);
	}

	/**
	 * Same as the first constructor, except the buffer sizes are taken as given rather than
	 * derived from the packet size.
	 */
	public UdpDownlink(final int _activityId, final int _trafficMode, final String _serverAddress, final int _testPort, final int _duration, final int _packetSize, final int _noOfStreams, final Handler _handler, final int _burstDuration, final int _trafficToPauseRatio, final int _rxBufferSize, final int _txBufferSize)
	{
		mActivityId = _activityId;
		mTrafficMode = _trafficMode;
		mServerAddress = _serverAddress;
		mTestPort = _testPort;
		mDuration = _duration;
		mPacketSize = _packetSize;
		mNumberOfStreams = _noOfStreams;
		mRemoteHandler = _handler;
		mBurstDuration = _burstDuration;
		mTrafficToPauseRatio = _trafficToPauseRatio;
		mRxBufferSize = _rxBufferSize; 
		mTxBufferSize = _txBufferSize; 
		mStatusMessage = new StatusMessage(_handler);
	}

	//Abort Test
	@Override
	public void interrupt()
	{		
		// Child streams are interrupted before this thread, so stopping the coordinator also stops
		// them.
		AbortTests();
		super.interrupt();
	}
	
	private void AbortTests() 
	{
		// Any exception, such as a NullPointerException when the array is not yet created, is
		// logged here, so interrupt() still reaches super.interrupt().
		try
		{
			for(int i = 0; i < mNumberOfStreams; i++)
			{
				if(mTest[i].isAlive())
					mTest[i].interrupt();
			}
		}
		catch(Exception e)
		{
			AthenaService.writeToDebug("UdpDownlink AbortTests() - EXCEPTION: " + e.getMessage());
		}
	}
	
	//Run (main)
	public void run()
 	{
		// Provides the looper that child tests post to, and finally quits it.
		final HandlerThread msgHandlerThread = new HandlerThread("SquareHandlerThread");
		
		try
		{
			msgHandlerThread.start();
	
			Looper looper = msgHandlerThread.getLooper();
	
			//Message Handler
			mLocalHandler = new Handler(looper){
			
		       @Override		
			   public void handleMessage(Message msg) 
			   {
		    	   final int command = msg.getData().getInt("Command");
		    	   		    	   
		    	   switch(command){
		    	   	case AthenaService.ERROR: //Error Occurred
			    	   		AthenaService.writeToDebug("UdpDownlink Msg Handler - ERROR");
			    	   		// An error from one stream stops all streams, then the child's
			    	   		// "ErrorString" is forwarded as an ERROR status.
			    	   		AbortTests();
			    	   		//Send up the error string.
			    	   		String ErrorString = msg.getData().getString("ErrorString");
			    	   		SendTestStatus(AthenaService.ERROR, ErrorString);
			    	   		break;
			    	   	
		    	   	default:
		    	   		AthenaService.writeToDebug("UdpDownlink Msg Handler - Unkown Command: " + command);
		    	   }
			   }			      	  	
			};

			//Create the tests
			mTest = new UdpDownlinkTest[mNumberOfStreams];

			SendTestStatus(AthenaService.STARTED);

			mStatusMessage.Send("UDP Downlink Test Starting", AthenaService.COMMAND_MSG);
			
			//Start each UDP thread
			for(int i = 0; i < mNumberOfStreams; i++)
			{	
				// Each child gets the local handler and its stream index, with fields set before
				// start() so the thread sees them.
				mTest[i] = new UdpDownlinkTest(mLocalHandler,i);
				mTest[i].mActivityId = mActivityId;
				mTest[i].mTrafficMode = mTrafficMode;
				mTest[i].mDuration = mDuration;
				mTest[i].mPacketSize = mPacketSize;
				// Ports are consecutive: a base of 5000 with three streams gives 5000, 5001 and
				// 5002.
				mTest[i].mTestPort = mTestPort + i;
				mTest[i].mServerIP = mServerAddress;	
				mTest[i].mBurstDuration = mBurstDuration;		
				mTest[i].mTrafficToPauseRatio = mTrafficToPauseRatio;
				mTest[i].mRxBufferSize = mRxBufferSize;	
				mTest[i].mTxBufferSize = mTxBufferSize;
				mTest[i].start();
			}
			
			//Wait for all threads to finish
			Boolean ThreadsActive = true;
			
			// Repeats until one full pass finds no stream thread alive.
			while(ThreadsActive)
			{
				ThreadsActive = false;
				
				for(int i = 0; i < mNumberOfStreams; i++)
				{	

					if(mTest[i].isAlive())
						ThreadsActive = true;
				}			
			}
		}
		catch(Exception e)
		{
			AthenaService.writeToDebug("UdpDownlink run() - EXCEPTION: " + e.getMessage());
		}
		finally
		{
			msgHandlerThread.quit();
			// Sent in finally, so COMPLETE and the finished message go out on normal and
			// exceptional exits alike.
			SendTestStatus(AthenaService.COMPLETE);
			mStatusMessage.Send("UDP Downlink Test Finished", AthenaService.COMMAND_MSG);
			
			//Tidy up
			for(int i = 0; i < mNumberOfStreams; i++)
			{
				mTest[i] = null;
			}
			
			// Once this reference is cleared, a later SendTestStatus cannot reach the remote
			// handler, and its catch logs the resulting exception.
			if(mRemoteHandler != null)
				mRemoteHandler = null;
			if(mLocalHandler != null)
				mLocalHandler = null;
			if(mStatusMessage != null)
				mStatusMessage = null;
			
			System.gc();			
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
		// The catch keeps a failed send from throwing out of the finally block in run().
		try
		{
			// Status goes under "Command" and the text under "ResultString"; the one-argument
			// overload sends "OK".
			Bundle b = new Bundle();
			b.putInt("Command", TestStatus);
			b.putString ("ResultString", ErrorMessage);
			final Message msg = mRemoteHandler.obtainMessage(AthenaService.TEST_STATUS_MSG);
			msg.setData(b);
			mRemoteHandler.sendMessage(msg);
		}
		catch(Exception e)
		{
			AthenaService.writeToDebug("UdpDownlink SendTestStatus() - EXCEPTION: " + e.getMessage());
		}
	}

}
