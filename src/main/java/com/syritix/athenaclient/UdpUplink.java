package com.syritix.athenaclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

public class UdpUplink extends Thread
{
	private String		mServerAddress = "192.168.0.1";
	private int			mTestPort = 11000;  
	private int			mDuration = 0;
	private int			mPacketSize = 1024;
	private int			mNumberOfStreams = 1;
	
	private Handler 	mRemoteHandler = null;
	private Handler 	mLocalHandler = null;

	private	int			mNumberOfResults = 0;
	private	long[]		mResults = null;
	private	Boolean[]	mComplete = null;
	
	private	UdpUplinkTest[]		mUplinkTestArray = null;
	
	private int mActivityId = 0;
	
	private int mTrafficMode = 0;
	private int mInterval = 0;
	private int mBurstDuration = 0;
	private int mTrafficToPauseRatio = 0;
	
	private int mRxBufferSize = 0;
	private int mTxBufferSize = 0;
	
	private StatusMessage mStatusMessage = null;
	
	public UdpUplink( 	int activityId, int TrafficMode, int interval, String serverAddress, int testPort, int duration, 
						int packetSize, int numberOfStreams, Handler remoteHandler,	int burstDuration, int trafficToPauseRatio )
	{
		mActivityId = activityId;
		mTrafficMode = TrafficMode;
		mInterval = interval;
		
		mServerAddress = serverAddress;
		mTestPort = testPort;
		mDuration = duration;
		mPacketSize = packetSize;
		mNumberOfStreams = numberOfStreams;
		mRemoteHandler = remoteHandler;
		
		mBurstDuration = burstDuration;
		mTrafficToPauseRatio = trafficToPauseRatio;
		
		// Default buffers hold 100 packets; 1024-byte packets give 102400 bytes each way.
		mRxBufferSize = packetSize * 100;
		mTxBufferSize = packetSize * 100;
		
		// Allocate array to hold test results
		mResults = new long[ numberOfStreams ];
		mNumberOfResults = 0;
        
        // Status Message - Used to log messages and warnings to the UI thread
        mStatusMessage = new StatusMessage( remoteHandler );
	}

	public UdpUplink( 	int activityId, int TrafficMode, int interval, String serverAddress, int testPort, int duration, 
						int packetSize, int numberOfStreams, Handler remoteHandler,	int burstDuration, int trafficToPauseRatio,
						int RxBuffer, int TxBuffer )
	{
		mActivityId = activityId;
		mTrafficMode = TrafficMode;
		mInterval = interval;
		
		mServerAddress = serverAddress;
		mTestPort = testPort;
		mDuration = duration;
		mPacketSize = packetSize;
		mNumberOfStreams = numberOfStreams;
		mRemoteHandler = remoteHandler;
		
		mBurstDuration = burstDuration;
		mTrafficToPauseRatio = trafficToPauseRatio;
		
		mRxBufferSize = RxBuffer;
		mTxBufferSize = TxBuffer;
		
		// Allocate array to hold test results
		mResults = new long[ numberOfStreams ];
		mNumberOfResults = 0;
        
        // Status Message - Used to log messages and warnings to the UI thread
        mStatusMessage = new StatusMessage( remoteHandler );
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#interrupt()
	 */
	@Override
	public void interrupt()
	{
		AbortTests();
		super.interrupt();
	}

	/**
	 * Loops through all of the uplink test threads and stops them.
	 */
	private void AbortTests()
	{		
		// Terminate all of the running threads. 
		for( int i=0; mUplinkTestArray != null && i<mNumberOfStreams; i++ )
			if( mUplinkTestArray[i] != null && mUplinkTestArray[i].isAlive() )
				mUplinkTestArray[i].interrupt();
	}

	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// The child threads report through a handler on this looper, because this thread is busy
		// polling them and never runs a looper of its own.
		HandlerThread msgHandlerThread = new HandlerThread( "SquareHandlerThread" );
        
        try 
        {
        	// Start the incoming message handler thread.
        	msgHandlerThread.start();
        	// getLooper blocks until the handler thread has prepared its looper, so the handler
        	// below always gets a valid one.
        	Looper looper = msgHandlerThread.getLooper();	
        	
            // Create the message handler used to listen for incoming messages from the test threads
        	mLocalHandler = new Handler( looper )
        	{
		        @Override
		        public void handleMessage( Message msg )
		        {
		        	int cmd = msg.getData().getInt( "Command" );
		        	
		        	switch( cmd )
		        	{
		        		case AthenaService.ERROR:	// Error abort tests
		        				AthenaService.writeToDebug( "UdpDownlink Msg Handler - ERROR" );
		        				
		        				// Stop all test threads
		        				AbortTests();
		        				
		        				String errString = msg.getData().getString("ErrorString"); 
		        				SendTestStatus( AthenaService.ERROR, errString );
		        				
		        				break;
		        				
		        		default:
		        			AthenaService.writeToDebug( "UdpDownlink Msg Handler - UNKOWN COMMAND: " + cmd );
		        	}
		        }
			};
  
	        // Each stream receives mLocalHandler, so the handler must exist before any stream is
	        // built.
	        mUplinkTestArray = new UdpUplinkTest[mNumberOfStreams];
	        
			// Indicate that the test has started
			SendTestStatus( AthenaService.STARTED );

			mStatusMessage.Send( "UDP Uplink Test Started", AthenaService.COMMAND_MSG );

			// Start each of the uplink test threads.
			
			int i;
			for( i=0; i<mNumberOfStreams; i++ )
			{
				mUplinkTestArray[i] = new UdpUplinkTest( mLocalHandler, i );
				mUplinkTestArray[i].mActivityId = mActivityId;
				
				mUplinkTestArray[i].mTrafficMode = mTrafficMode;
				mUplinkTestArray[i].mInterval = mInterval;
				mUplinkTestArray[i].mDuration = mDuration;
				mUplinkTestArray[i].mPacketSize = mPacketSize;
				// Stream i uses port base + i: for three streams and a base of 11000 that is
				// 11000, 11001 and 11002.
				mUplinkTestArray[i].mTestPort = mTestPort + i;
				mUplinkTestArray[i].mServerIP = mServerAddress;
				
				mUplinkTestArray[i].mBurstDuration = mBurstDuration;
				mUplinkTestArray[i].mTrafficToPauseRatio = mTrafficToPauseRatio;
				
				mUplinkTestArray[i].mRxBufferSize = mRxBufferSize;
				mUplinkTestArray[i].mTxBufferSize = mTxBufferSize;
				
				mUplinkTestArray[i].start();
			}
			
			// Wait for each thread to finish up.
			i = 0;
			Boolean isAlive = true;
			// Polls without sleeping until every stream thread has ended; COMPLETE is sent only
			// after that.
			while( isAlive )
			{
				i = 0;
				
				isAlive = false;
				while( i < mNumberOfStreams )
				{	
					if( mUplinkTestArray[i].isAlive() )
						isAlive = true;
				
					i++;
				}
			}
	
			// Indicate that the test has completed.
			SendTestStatus( AthenaService.COMPLETE );
			mStatusMessage.Send( "UDP Uplink Test Finished", AthenaService.COMMAND_MSG );
			
			// Clean up local variables
			for( i=0; i<mNumberOfStreams; i++ )
				mUplinkTestArray[i] = null;
        }
        catch( Exception e )
        {

        }
        finally
        {
	        // When finished, quit looper to terminate this thread
	        msgHandlerThread.quit();
        }
	}
	
	/**
	 * Send the current state of the test to the main application thread
	 *
	 * @param command
	 */
	private void SendTestStatus( int command )
	{
		// Plain status updates carry "OK" as the result string.
		SendTestStatus( command, "OK" );
	}
	
	/**
			* Send the current state of the test and test results to the main
			* application thread
			*
			* @param command
			* @param resultString
			*/
	private void SendTestStatus( int command, String resultString )
	{
		Bundle bundle = new Bundle();
		bundle.putInt( "Command", command );
		// The main thread reads "Command" and "ResultString"; unlike the per-stream messages, no
		// index is sent.
		bundle.putString( "ResultString", resultString );
		
		Message msg = mRemoteHandler.obtainMessage( AthenaService.TEST_STATUS_MSG );
		msg.setData( bundle );
		mRemoteHandler.sendMessage( msg );
	}
}
