package com.syritix.athenaclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpDownlinkTest extends Thread
{
	private final static String TAG = "Athena";

	private int RETRY_ATTEMPTS = 10;
	private int UDP_HEADER_SIZE = 42;

	private InetAddress mAddress = null;
	private DatagramSocket mSocket = null;

	private Handler mHandler = null;
	private int mIndex = 0;

	private Boolean mIsAlive = true;

	public int mTestPort = 11001;
	public String mServerIP = "";
	public int mPacketSize = 1024;
	public int mDuration = 30;
	public int mActivityId = 0;

	public int mTrafficMode = 0;
	public int mBurstDuration = 0;
	public int mTrafficToPauseRatio = 0;

	private long mPacketCount = 0;

	private double TEST_TIMEOUT = 3.0;


	public int mRxBufferSize = 4096;
	public int mTxBufferSize = 4096;

	
	public UdpDownlinkTest( Handler handler, int index )
	{
		mHandler = handler;
		mIndex = index;
	}
	
	/**
	 * Send message back to the Service the current state of the test
	 *
	 * @param command
	 */
	private void SendState( int command )
	{
		Bundle bundle = new Bundle();
		bundle.putInt( "Command",command );
		bundle.putInt( "Index", mIndex );

		// The "Command" and "Index" keys are what the receiving handler reads to tell which stream
		// changed state.
		Message msg = mHandler.obtainMessage( AthenaService.TEST_STATUS_MSG );
		msg.setData( bundle );
		mHandler.sendMessage( msg );
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Thread#interrupt()
	 */
	@Override
	public void interrupt()
	{
		// Cleared before interrupting because a blocking DatagramSocket.receive is not woken by
		// Thread.interrupt, so the measurement loop only notices this flag once the current
		// receive times out.
		mIsAlive = false;
		super.interrupt();
	}

	/**
	 * Initialize the socket for sending and receiving data
	 *
	 * @return boolean
	 */
	private boolean InitializeSocket()
	{
		AthenaService.writeToDebug( "UdpDownlinkTest - InitializeSocket() - Server IP : " + mServerIP );

		try
		{
			mAddress = InetAddress.getByName( mServerIP );

			mSocket = new DatagramSocket();
			// SendCommand later lowers the timeout to 400 ms, and run() calls it before the
			// measurement, so the measurement and drain loops actually wait 400 ms per receive.
			mSocket.setSoTimeout( 2000 );

			mSocket.setReceiveBufferSize( mRxBufferSize );
			mSocket.setSendBufferSize( mTxBufferSize );

			AthenaService.writeToDebug( "SOCKET: Timeout: 2000, RxBuffer: " + mRxBufferSize + ", TxBuffer: " + mTxBufferSize + ", TestTimeout: " + TEST_TIMEOUT );

			return true;
		}
		catch( UnknownHostException e )
		{
			AthenaService.writeToDebug( "UdpDownlinkTest - InitializeSocket() - UnknownHostException : " + e.getMessage() );
		}
		catch( SocketException e )
		{
			AthenaService.writeToDebug( "UdpDownlinkTest - InitializeSocket() - SocketException : " + e.getMessage() );
		}

		return false;
	}

	/**
	 * Builds the UDP Test Start command and send to the server
	 *
	 * @return boolean
	 */
	private boolean SendStartTest()
	{
		AthenaService.writeToDebug( "UdpDownlinkTest - SendStartTest()" );

		// Build the START command
		ByteBuilder cmdArgs = new ByteBuilder();
		cmdArgs.AddInt16( AthenaService.THROUGHPUT_TEST ); 
		cmdArgs.AddInt16( mActivityId ); 

		// A fresh key per command, so an ACK is accepted only if it echoes this exact key.
		int key = KeyGenerator.NewKey();
		byte[] cmd = CmdBuilder.Construct( key, AthenaService.STARTED, cmdArgs.GetArray() );

		// Send START
		return SendCommand( cmd, key );
	}

	/**
	 * Sends a complete test command to the server
	 */

	private boolean SendComplete()
	{
		AthenaService.writeToDebug( "UdpDownlinkTest - SendComplete() - Activity ID: " + mActivityId + ", Packet Count: " + mPacketCount );

		ByteBuilder cmdArgs = new ByteBuilder();
		cmdArgs.AddInt16( AthenaService.THROUGHPUT_TEST );
		cmdArgs.AddInt16( mActivityId );
		cmdArgs.AddLong( mPacketCount );
		// Same layout as START, followed by the 64-bit packet count and a trailing 16-bit zero.
		cmdArgs.AddInt16( 0 );

		int key = KeyGenerator.NewKey();
		byte[] cmd = CmdBuilder.Construct( key, AthenaService.COMPLETE, cmdArgs.GetArray() );

		return SendCommand( cmd, key );
	}

	/**
	 * Sends a command to the server and wait for the response
	 *
	 * @param args
	 * @param key
	 * @return boolean
	 */
	private boolean SendCommand( byte[] args, int key )
	{
		AthenaService.writeToDebug( "UdpDownlinkTest - SendCommand()" );
		int attempts = 0;

		boolean success = false;

		try
		{
			// With 10 attempts, timeouts alone bound the exchange to about 10 × 400 ms = 4 s.
			mSocket.setSoTimeout( 400 );

			// Replies longer than mPacketSize are truncated to the buffer.
			byte[] rxData = new byte[mPacketSize];

			DatagramPacket sendPacket = new DatagramPacket( args, args.length, mAddress, mTestPort );
			DatagramPacket rcvPacket = new DatagramPacket( rxData, rxData.length, mAddress, mTestPort );

			// Attempt send multiple times in case there are lost packets
			do
			{
				try
				{
					// The same packet is resent on every pass, so the server may receive a command
					// more than once.
					mSocket.send( sendPacket );
					mSocket.receive( rcvPacket );

					// read command returned from server
					CmdParser parser = new CmdParser( rxData );

					if( parser.IsValid )
					{
						if (parser.CommandID == AthenaService.ACK)
						{
							// ACK
							if (parser.Key == key)
							{
								AthenaService.writeToDebug( "UdpDownlinkTest - ACK - Command Key: " + parser.Key + ", Key: " + key );
								success = true;
							}
							else
								AthenaService.writeToDebug( "UdpDownlinkTest - ACK FAILED - Command Key: " + parser.Key + ", Key: " + key );
						}
						else
							AthenaService.writeToDebug( "UdpDownlinkTest - Received UNKOWN COMMAND: " + parser.CommandID );
					}
					else
					{

						// WAIT, END and unrecognized packets retry without counting an attempt
						if ((rxData[0] == 'W') && (rxData[1] == 'A') && (rxData[2] == 'I') && (rxData[3] == 'T'))
						{
							AthenaService.writeToDebug( "UdpDownlinkTest - Received WAIT PACKET" );
							continue;
						}
						else if ((rxData[0] == 'E') && (rxData[1] == 'N') && (rxData[2] == 'D') && (rxData[3] == 0) )
						{
							AthenaService.writeToDebug( "UdpDownlinkTest - Received END PACKET" );
							continue;
						}
						else if ((rxData[0] == 'S') && (rxData[1] == 'T') && (rxData[2] == 'A') && (rxData[3] == 'R'))
						{
							AthenaService.writeToDebug( "UdpDownlinkTest - Received START PACKET" );
						}
						else if ((rxData[0] == 'T') && (rxData[1] == 'R') && (rxData[2] == 'A') && (rxData[3] == 'F'))
						{
							AthenaService.writeToDebug( "UdpDownlinkTest - Received TRAFFIC PACKET" );
						}
						else
						{
							// NO Recognized Packet
							String data = "";
							for (int i = 0; i < 10; i++)
							{
								data += rxData[i] + ", ";
							}

							AthenaService.writeToDebug( "UdpDownlinkTest - Received INVALID COMMAND : " +  data);
							continue;
						}

						success = true;
					}
				}
				catch( IOException e )
				{
				}

				attempts++;
			}while (!success && (attempts < RETRY_ATTEMPTS));
		}
		catch( Exception e )
		{
			AthenaService.writeToDebug( "UdpDownlinkTest - SendCommand() Exception : " + e.getMessage() );
			success = false;
		}

		return success;
	}

	/**
	 * Performs the downlink test and measures the number of UDP messages
	 * sent from the server.
	 */
	private void PerformDownlinkThroughputMeasurement()
	{
		try
		{
			AthenaService.writeToDebug( "UdpDownlinkTest - PerformDownlinkThroughputMeasurement()" );

			boolean moreMessages = true;
			mPacketCount = 0;

			// Create a buffer to hold the incoming data.
			byte[] UDPMessage = new byte[mPacketSize];

			// Packet sent from the server - Holds the message buffer and address of the sender.
			DatagramPacket packet = new DatagramPacket( UDPMessage, UDPMessage.length, mAddress, mTestPort );

			// Only modes 0 and 1 listen for traffic; any other mode goes straight to draining with
			// a count of 0.
			if ((mTrafficMode == 0) || (mTrafficMode == 1))
			{
				//Calculate the run duration (in milli-seconds)
				long runDuration = mDuration * 1000;
				// With the default 30 s duration the listening window is 30000 ms × 3.0 = 90000
				// ms.
				long runTimeout = SystemClock.elapsedRealtime() + (long)(runDuration * TEST_TIMEOUT);

				// Wait the server completes sending all of the messages, The wait duration is set to
				// TEST_TIMEOUT times the run duration. If it is exceeded then stop listening for messages.
				while( (SystemClock.elapsedRealtime() < runTimeout) && mIsAlive)
				{
					try
					{
						// Wait for packet to arrive.
						mSocket.receive( packet );

						// If packet contains an END messge,  then the server has finished sending us data.
						if ( (UDPMessage[ 0 ] == 'E') && (UDPMessage[ 1 ] == 'N') && (UDPMessage[ 2 ] == 'D'))
						{
							// Ending through the shared flag means an interrupt and an END packet
							// stop the loop the same way.
							mIsAlive = false;
						}

						// If packet contains a START message, then it is a control message
						else if ( (UDPMessage[ 0 ] == 'S') && (UDPMessage[ 1 ] == 'T') && (UDPMessage[ 2 ] == 'A'))
						{
							
						}

						// If not a control messages then it should be a traffic packet, if so increase the packet counter
						else
						{
							mPacketCount++;
						}
					}
					catch( IOException e )
					{
					}
					catch (Exception e)
					{
						AthenaService.writeToDebug( "UdpDownlinkTest - PerformDownlinkThroughputMeasurement() - Exception: " + e.getMessage());
					}
				}
			}

			AthenaService.writeToDebug( "UdpDownlinkTest - DOWNLINK COMPLETE - isAlive: " + mIsAlive + ", Packet Count: " + mPacketCount );

			// Clear out buffer
			int c = 0;
			// Reads until one receive times out, so leftover traffic is not picked up as the reply
			// to COMPLETE; SendCommand would count a TRAF packet as success.
			while( moreMessages )
			{
				try
				{
					mSocket.receive( packet );
					c++;
				}
				catch( IOException e )
				{
					AthenaService.writeToDebug( "UdpDownlinkTest - RX BUFFER DUMPED MESSAGE COUNTER: " + c );
					moreMessages = false;
				}
			}

			AthenaService.writeToDebug( "UdpDownlinkTest - THROUGHPUT COMPLETE" );
		}
		catch (Exception e)
		{
			AthenaService.writeToDebug( "UdpDownlinkTest - PerformDownlinkThroughputMeasurement EXCEPTION: " + e.getMessage());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		AthenaService.writeToDebug( "UDP Downlink Test" );
		AthenaService.writeToDebug( "Activity ID : " + mActivityId );
		AthenaService.writeToDebug( "Index : " + mIndex );
		AthenaService.writeToDebug( "Port : " + mTestPort );
		AthenaService.writeToDebug( "Address : " + mServerIP );
		AthenaService.writeToDebug( "Duration : " + mDuration );
		AthenaService.writeToDebug( "Packet Size : " + mPacketSize );

		try
		{
			if( InitializeSocket() )
			{
				if( SendStartTest() )
				{
					AthenaService.writeToDebug( "UdpDownlinkTest - TEST STARTED" );

					PerformDownlinkThroughputMeasurement();

					if( SendComplete() )
						AthenaService.writeToDebug( "UdpDownlinkTest - Server ACKED COMPLETE COMMAND" );
					else
						AthenaService.writeToDebug( "UdpDownlinkTest - Server FAILED TO ACKED COMPLETE COMMAND" );
				}
				else
					AthenaService.writeToDebug( "UdpDownlinkTest - FAILED TO START TEST" );

			}
			else
				AthenaService.writeToDebug( "UdpDownlinkTest - INITIALIZE SOCKET FAILED" );
		}
		catch (Exception e)
		{
			AthenaService.writeToDebug( "AthenaService - UDP Downlink Test () - Exception: " + e.getMessage() );
		}
		finally
		{

	        // Runs on every exit path, so the socket is closed even when the start command was
	        // never acknowledged.
	        if( mSocket != null )
	        {
	        	mSocket.close();
	    		AthenaService.writeToDebug( "UdpDownlinkTest - SOCKET CLOSED" );

	    		mSocket=null;
	    		System.gc();
	        }

	        if( mAddress != null )
	        	mAddress = null;

	        if( mHandler != null )
	        	mHandler = null;
		}
	}
}
