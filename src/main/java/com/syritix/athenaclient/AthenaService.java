package com.syritix.athenaclient;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Thread that keeps the client attached to the server and dispatches commands from
 * AthenaCmdProcessor. Commands and test status are handled on a separate HandlerThread, so
 * mTestInProgress and mCommandAcked are written there and read by the attach loop in run().
 */
public class AthenaService extends Thread{
	public static final int FIXED = 0;
	public static final int MAXIMUM = 1;

	/**
	 * Direction codes read from throughput test content; BIDIRECTONAL (2) completes the set.
	 */
	public static final int UPLINK = 0;
	public static final int DOWNLINK = 1;
	
	public static final int PROTOCOL_VERSION	 = 1;
	// **************************************************
	// Internal Message definitions
	// **************************************************
	public static final int SERVER_STATUS_MSG	 	 = 1;
	/**
	 * These are Message.what values for the handler in run(), together with SERVER_STATUS_MSG
	 * above. The command IDs below are read from the "Command" bundle entry instead, so equal
	 * numbers such as ACK and SERVER_STATUS_MSG do not collide.
	 */
	public static final int TEST_STATUS_MSG			 = 2;
	public static final int CONNECTION_STATUS_MSG	 = 7;
	public static final int COMMAND_MSG			 	 = 3;
	public static final int DEBUG_MSG				 = 4;
	public static final int TRACE_MSG				 = 5;
	public static final int CLIENT_STATUS_MSG		 = 6;
	public static final int RX_COMMAND				 = 8;
	
	// **************************************************
	// AthenaCmd Definitions
	// **************************************************
	public static final int ATTACH	 				= 100;
	public static final int RELEASE	 				= 102;
	public static final int THROUGHPUT_TEST	 		= 300;
	public static final int THROUGHPUT_TEST_V2 		= 302;
	public static final int PING	 				= 301;
	public static final int ACK	 					= 1;
	public static final int REQUEST_DEBUG_LOGS 		= 2;
	
	/**
	 * Key the attach loop waits for. ACK and NOT_LICENSED commands only count when their Key
	 * equals it. Nothing in this class assigns it, and it starts at -1.
	 */
	public static int ToBeAckedKey					= -1;
	
	public static final int TEST_IN_PROGRESS	 	= -100;
	public static final int TEST_FAILED_TO_START 	= -101;
	public static final int COMMAND_NOT_SUPPORTED	 = -2;
	public static final int NOT_LICENSED	 		 = -3;
	
	// **************************************************
	// Test State Information
	// **************************************************
	public static final int STARTED  				= 200;
	public static final int PROGRESS  		 		= 201;
	public static final int COMPLETE  	 			= 202;
	public static final int ABORT		 			= 203;
	
	/**
	 * Test state sent as the "Command" value of a TEST_STATUS_MSG, alongside STARTED to ABORT.
	 */
	public static final int ERROR  			 		= -1;
	
	// **************************************************
	// Test Specific Definitions
	// **************************************************
	public static final int TCP				 		= 1;
	/**
	 * Protocol codes: UDP is 0 and TCP is 1. Only UDP starts a test thread.
	 */
	public static final int UDP				 		= 0;
	public static final int IPERF		 			= 2;
	public static final int BURST_MODE		 		= 3;
	
	public static final int BIDIRECTONAL	 		= 2;
 	
	// UDP test ports on the server
	private static final int UDP_RX_PORT_UDP_TEST_UL		= 11016;
	/**
	 * The uplink port is also used by the bi-directional test.
	 */
	private static final int UDP_RX_PORT_UDP_TEST_RAW_DL	= 11006;
 	
 	// **************************************************
 	// Private Members
 	// **************************************************
 	
    private AthenaCmdProcessor mRxThread 			 	= null;
 	private Boolean mAlive 									= true;
 	private Handler mHandler 	 							= null;
 	private String mServerIP								= "";
 	private int mServerPort 								= 0;
    private String mClientName  							= "";
    private boolean mSystemResource 						= false;
    private boolean mTestInProgress 						= false;
    private boolean mCommandAcked							= false;
    
    /**
     * Key of the last command acted on, shared by all command types. A new key of any type resets
     * duplicate detection for the others.
     */
    private int mLastKey									= -1;
 	/**
 	 * Attach timing: up to 10 tries 800 ms apart. An unanswered attach reports "Not Connected"
 	 * after about 8 s, then the loop waits 10 s before trying again.
 	 */
 	private int mMaxRetries									= 10;
 	private int mAckTimeout									= 800;
 	private int mTimeBetweenAttach							= 10000;
 	/**
 	 * Limits the not-licensed notice to one while NOT_LICENSED replies keep arriving. An ACK of
 	 * the awaited key clears it.
 	 */
 	private boolean mNotLicensedDisplayed					= false;
 		
 	private static final String TAG 						= "Athena";
 	
    private static UdpDownlink mUdpDownlink	 				= null;
    private static UdpUplink mUdpUplink			 			= null;
    
    private StatusMessage mStatusMsg						= null;
    private Context mContext								= null;
 	 		 	
 	// Debug Files
    private static File mDebugFile							= null;
 	private static FileWriter mDebugWriter					= null;

 	private static SimpleDateFormat mDateTimeFormat			= new SimpleDateFormat("HH:mm:ss");
	private static final int MAX_NUMBER_OF_LOG_FILES		= 10;
	/**
	 * Rotation limit in bytes. With at most 10 files kept, logs use roughly 10 × 500 KB ≈ 5 MB.
	 */
	private static final int MAX_LOG_FILE_SIZE				= 500000;
	private static final String LOG_FILE_FOLDER 			= "SyriTix";

	 
	// **************************************************
	// AthenaService
	// **************************************************
	 
	public AthenaService(Context context, Handler handler, String ServerIP, int ServerPort, String ClientName, boolean SystemResource) {
		//initialize Debug Logs
		initializeDebugLogFile();
		// Logging is set up first so this message can reach the file.
		AthenaService.writeToDebug("AthenaService - Constructor");
		
		mStatusMsg = new StatusMessage(handler);
		mContext = context;
		mServerIP = ServerIP;
		mServerPort = ServerPort;
		mClientName = ClientName;
		mSystemResource = SystemResource;
	}
		 	
 	
	/*
	 ***********************************************
	PROCESS RX COMMAND
	************************************************
	*/
	private void ProcessRxCommand(Message msg) {
		// Every RX_COMMAND carries Command, Key and Content. Key identifies one send, so a resent
		// command can be recognised.
		int CommandID = msg.getData().getInt("Command");
		int Key = msg.getData().getInt("Key");
		byte[] Content = msg.getData().getByteArray("Content");
		
		switch(CommandID) {
			case THROUGHPUT_TEST_V2:
				
				// Have we already ran this test?
				if(Key != mLastKey) {
					
					// A new key while a test runs is refused and mLastKey stays unchanged, so a
					// resend gets the same refusal.
					if(mTestInProgress == false){						
						// Start Test
						ProcessThroughputTestV2(Content);
						// The key is recorded and acked even if parsing or starting failed inside
						// ProcessThroughputTestV2. A resend is then only acked, never retried.
						mLastKey = Key;
						writeToDebug("THROUGHPUT TEST - STARTING");
						
						mRxThread.SendAck(Key);
					}else{
						// Test In Progress - Send Error
						mRxThread.SendTestInProgress(Key);
					}	
				} else {
					// Same key as the last command: the test is not restarted, only acked again.
					writeToDebug("THROUGHPUT TEST - IN PROGRESS");
					mRxThread.SendAck(Key);
				}
				
			break;
			
			case THROUGHPUT_TEST:
				
				// Have we already ran this test?
				if(Key != mLastKey) {
					
					if(mTestInProgress == false){						
						// Start Test
						ProcessThroughputTestV1(Content);
						mLastKey = Key;
						writeToDebug("THROUGHPUT TEST - STARTING");
						
						mRxThread.SendAck(Key);
					}else{
						// Test In Progress - Send Error
						mRxThread.SendTestInProgress(Key);
					}	
				} else {
					writeToDebug("THROUGHPUT TEST - IN PROGRESS");
					mRxThread.SendAck(Key);
				}
				
			break;
			
			case REQUEST_DEBUG_LOGS:
				// The request runs once per key, but every copy is logged and acked.
				if(Key != mLastKey) {
					ProcessDebugLogRequest(Content);
					mLastKey = Key;
				}
				
				writeToDebug("REQUEST DEBUG LOGS");
				mRxThread.SendAck(Key);
				
			break;
			
			// Same once-per-key rule as debug logs: each copy is acked.
			case PING:
				// Have we already ran this Ping?
				if(Key != mLastKey) {
					ProcessPingCommand();
					mLastKey = Key;
				}
				
				writeToDebug("PING");
				mRxThread.SendAck(Key);
				
			break;
			
			case ACK:
				
				// A matching ACK ends the retry loop in run(). Clearing mNotLicensedDisplayed lets
				// a later NOT_LICENSED notice show again.
				if(ToBeAckedKey == Key) {					
					writeToDebug("AthenaService - ProcessRxCommand - COMMAND ACKED");
					
					mNotLicensedDisplayed = false;
					mCommandAcked = true;
				} else {
					writeToDebug("AthenaService - ProcessRxCommand - COMMAND NOT ACKED");
					writeToDebug("ToBeAckedKey : " + ToBeAckedKey + ", Key: " + Key);
				}
				
				
			break;
		
			case RELEASE:
				// Have we already ran this Disconnect?
				if(Key != mLastKey) {
					// The release handler does not read Content. Attaching resumes on the next
					// cycle of run().
					ProcessReleaseCommand(Content);
					mLastKey = Key;
					
					writeToDebug("RELEASED FROM SERVER");
					mRxThread.SendAck(Key);
					
				}  else {
					writeToDebug("RELEASED FROM SERVER");
					mRxThread.SendAck(Key);
				}
			break;

			case NOT_LICENSED:
				
				// A NOT_LICENSED reply to the awaited key also stops attach retries. run() then
				// reports "Not Licensed" instead of "Connected".
				if(ToBeAckedKey == Key) {
					mCommandAcked = true;
				}
				
				if(mNotLicensedDisplayed == false) {
					mStatusMsg.Send("Android License Not Installed", COMMAND_MSG);
					mNotLicensedDisplayed = true;					
				}			
			break;
							
			default:
				
				// Report each unknown command only once
				if(Key != mLastKey) {			
					mStatusMsg.Send("Unknown Command Received: " + CommandID, COMMAND_MSG);
					writeToDebug("AthenaService - Unknown Command Received: " + CommandID);
					mLastKey = Key;
				}
				
				// Every copy of an unknown command is NAcked, but the status message appears once
				// per key.
				mRxThread.SendNAck(Key);
				
			break;
		}	
	}
	
	/*
	 ***********************************************
	PROCESS TEST INFORMATION
	************************************************
	*/
	private void ProcessTestInformation(Message msg) {
		int State = msg.getData().getInt("Command");
		
		// Only COMPLETE and ERROR clear mTestInProgress. STARTED, PROGRESS and ABORT leave it set.
		switch(State) {
			case STARTED:
				writeToDebug("AthenaService - ProcessTestInformation : Test Started");
			break;
			
			case COMPLETE:
				writeToDebug("AthenaService - ProcessTestInformation : Test Complete");
				mTestInProgress = false;
			break;
			
			case ERROR:
				writeToDebug("AthenaService - ProcessTestInformation : Error");
				mTestInProgress = false;
				String ResultString = msg.getData().getString("ResultString");
				// ResultString is forwarded as it stands and is null if the sender did not put one
				// in the bundle.
				mRxThread.SendErrorCmd(ResultString);
			break;
			
			default:
				writeToDebug("AthenaService - ProcessTestInformation : Default - Unknown Message Received : " + msg.what);
			break;			
		}
	}
	
	/*
	 ***********************************************
	RUN - Athena Service Thread
	************************************************
	*/
	public void run() {
		writeToDebug("AthenaService - run()");
		writeToDebug(" - Server IP : " + mServerIP);
		writeToDebug(" - Server Port : " + mServerPort);
		
    	mAlive = true;
    	mStatusMsg.Send("Running", CLIENT_STATUS_MSG);
    	mStatusMsg.Send("Athena Client Started", COMMAND_MSG);
    	
		// Commands and status messages are handled on this HandlerThread, not on the thread
		// running the attach loop.
		HandlerThread thread = new HandlerThread("SquareHandlerThread");
	    thread.start();
	    Looper looper = thread.getLooper();
	    
	    // Custom Handler called From AthenaCmdProcessor
	    mHandler = new Handler(looper) {		    	
	        @Override
	        public void handleMessage(Message msg) {
	        	
	        	int command = msg.what;
		        
	        	switch (command) {
		        	case TEST_STATUS_MSG:
		        		ProcessTestInformation(msg);
		        	break;	 			       
		 			
		 			case COMMAND_MSG:
		 				String CommandString = msg.getData().getString("Message");
		 				mStatusMsg.Send(CommandString, COMMAND_MSG);
		 				
		 				writeToDebug(CommandString);
		 			break;
		 				
		 			case DEBUG_MSG:
		 				String DebugString = msg.getData().getString("Message");
		 				mStatusMsg.Send(DebugString, DEBUG_MSG);
		 				
		 				writeToDebug(DebugString);
		 			break;
		 				
		 			case TRACE_MSG:
		 				String TraceString = msg.getData().getString("Message");
		 				mStatusMsg.Send(TraceString, TRACE_MSG);
		 				
		 				writeToDebug(TraceString);
		 			break;
		 			
		 			case CONNECTION_STATUS_MSG:
		 				String StatusString = msg.getData().getString("Message");
		 				mStatusMsg.Send(StatusString, CONNECTION_STATUS_MSG);
		 				
		 				writeToDebug(StatusString);
		 			break;
		 			
		 			case RX_COMMAND:
		 				ProcessRxCommand(msg);
		 			break;
		 					 			
		 			default:
		 				writeToDebug("AthenaService Msg Handler - UNKNOWN MESSAGE: " + msg.what);
		 			break;
	        	}
	        }					        					    	
	    };
	    
	    // The command processor takes mHandler, so the handler must exist before it is
	    // constructed.
	    mRxThread = new AthenaCmdProcessor(mContext, mServerPort, mServerIP, mHandler, mClientName, mSystemResource);
	    mRxThread.start();
	    
	    try {			     
	    	//delay
	    	Thread.sleep(2000);
	    } catch (Exception Ex) {
	    		    	
	    }
	    
	    while(mAlive) {
	    	try {
	    		// No attach is sent while a test runs; only the "Running" status below is
	    		// repeated.
	    		if(mTestInProgress == false) {
			    	mCommandAcked = false;
			    	int sendTries = 0;
			    	while((mCommandAcked == false) && (sendTries < mMaxRetries)){
			    		// The first attempt sends SendAttach(false); retries pass true.
			    		if(sendTries == 0) {
			    			mRxThread.SendAttach(false);
			    		} else {
			    			mRxThread.SendAttach(true);
			    		}
			    		
				    	// Each try waits one ack timeout. Meanwhile ProcessRxCommand may set
				    	// mCommandAcked from the handler thread.
				    	Thread.sleep(mAckTimeout);
				    	sendTries ++;
			    	}
			    	
			    	if(mCommandAcked == true) {
			    		if(mNotLicensedDisplayed) {
			    			mStatusMsg.Send("Not Licensed", CONNECTION_STATUS_MSG);
			    		} else {
			    			mStatusMsg.Send("Connected", CONNECTION_STATUS_MSG);
			    		}
			    	} else {
			    		mStatusMsg.Send("Not Connected", CONNECTION_STATUS_MSG);
			    	}
	    		}
		    	
		    	// Report client is running
		    	mStatusMsg.Send("Running", CLIENT_STATUS_MSG);    	
	    		    		
	    		
		    	// One cycle is the attach tries plus this wait: about 10.8 s when the first try is
		    	// acked, about 18 s when none is.
		    	Thread.sleep(mTimeBetweenAttach);
		        
		    } catch (Exception e) {
		    	// Any exception, including an interrupted sleep, is caught, and the loop re-checks
		    	// mAlive. Exceptions without a message are not reported.
		    	if(e.getMessage() != null) {
		    		mStatusMsg.Send("Exception: " + e.getMessage(), COMMAND_MSG);	    	
		    	} 
		    }
	    }
	    
    	// Report client is not connected
	    mStatusMsg.Send("Not Running", CLIENT_STATUS_MSG);
	    mStatusMsg.Send("Not Connected", CONNECTION_STATUS_MSG);
	    mStatusMsg.Send("Athena Client Stopped", COMMAND_MSG);
		writeToDebug("AthenaService - AthenaCmdReceiver Stopped");			
  	}
	
	/**
	 * Runs on the caller's thread and blocks it for at least 1 s, then until the command processor
	 * thread has ended.
	 */
	public void interrupt() {
		
		writeToDebug("AthenaService - interrupt()");
		
		try {
			Thread.sleep(1000);			
	        
			if(mRxThread != null) {
	        	mRxThread.interrupt();
	        	while(mRxThread.isAlive()) {
	        		try {
        		        writeToDebug("AthenaService - interrupt() - waiting for rxThread to complete");
	        			Thread.sleep(100);
	        		} catch (Exception e) {
	        			writeToDebug("AthenaService - interrupt() - Exception: " + e.getMessage());
	        		}        		
	        	}
	        	
	        	writeToDebug("AthenaService - interrupt() - rxThread is dead");
	        }
			
	        // After this, writeToDebug calls still reach logcat, but their file writes fail inside
	        // writeToDebug's catch.
	        closeDebugLogFile();
	        
	        // mAlive is cleared before super.interrupt(), so the loop in run(), woken from its
	        // sleep, sees false and exits.
	        mAlive = false;
            
		} catch (Exception e) {
		}
		
		super.interrupt();			       
	}
	
	/* **************************************************************************
	* 
	* 		DEBUG LOGS 	
	* 		
	* ***************************************************************************
	*/
	
	private static void initializeDebugLogFile() {
	   	// Called from the constructor and from writeToDebug when a file passes MAX_LOG_FILE_SIZE.
	   	Log.d(TAG, "ActivityService - initializeDebugLogFile");
	    
	    // Create File for DEBUGS 
		try {
			if(isExternalStorageWritable()) {
	    		  // During rotation mDebugWriter is null here, so writeToDebug calls in this
	    		  // method reach only logcat and do not re-enter rotation.
	    		  writeToDebug("External File Writable = true");
	    		  	    		  	    		  	    		  
	    		String TimeStamp = new SimpleDateFormat("yyyyMMddHHmm").format(new Date());  	    		  	
		      	
		      	// Get or create the log folder
	      		mDebugFile = getAlbumStorageDir(LOG_FILE_FOLDER);
	      		
	      		File[] listOfFiles = mDebugFile.listFiles();
	      		String[] itemList = mDebugFile.list();
	      		Date firstTime = new Date();
	      		// Delete the oldest log when the limit is reached
	      		if(itemList.length >= MAX_NUMBER_OF_LOG_FILES) {
		      		// Starting from the current time, any file modified earlier can be chosen as
		      		// oldest.
		      		long oldestDate = firstTime.getTime();
		      		File oldestFile = null;
		      		
		      		for(File f : listOfFiles) {
		      			if(f.lastModified() < oldestDate) {
		      				oldestDate = f.lastModified();
		      				oldestFile = f;
		      			}
		      		}
		      		
		      		writeToDebug("FILE TO BE DELETED: " + oldestFile.getName() );
		      		
		      		oldestFile.delete();
	      		}
	      		
	      		// The name has minute resolution, so two files created within the same minute get
	      		// the same name.
	      		mDebugFile = new File(mDebugFile, "AthenaClientLog_" + TimeStamp + ".txt");	    		
	    		mDebugWriter = new FileWriter(mDebugFile);
	    	  }
	    	  else {
	    		  writeToDebug("External File Writable = false");
	    	  } 
		} catch (Exception Ex) {
	      	Log.d(TAG, "ActivityService - initializeDebugLogFile - Exception: " + Ex.getMessage());	
    		writeToDebug("External File Writable Exception: " + Ex.getMessage());    		
	    }
	}
	
	private static void closeDebugLogFile()
	{
	 
		try {
		    Log.d(TAG, "ActivityService - closeDebugLogFile");
		    if (mDebugFile != null)
		    {
		    	mDebugWriter.flush();
		    	mDebugWriter.close();	    	
		    }
	    } catch (Exception e) {
	    	Log.d(TAG, "ActivityService - closeDebugLogFile - Exception: " + e.getMessage()); 
	    }	   
	}

   	/* Checks if external storage is available for read and write */
	private static boolean isExternalStorageWritable() { 
		try {
		    String state = Environment.getExternalStorageState();
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		    	Log.d(TAG, "ActivityService - isExternalStorageWritable: TRUE");
		    	return true;
		    }
	    } catch (Exception e) {
	    	Log.d(TAG, "ActivityService - isExternalStorageWritable - Exception: " + e.getMessage());	 
	    }
	    
	    Log.d(TAG, "ActivityService - isExternalStorageWritable: FALSE");
	    return false;
	}
	
	/* - returns the named folder in the public Documents directory, creating it if needed */
	private static File getAlbumStorageDir(String albumName) {
		Log.d(TAG, "ActivityService - getAlbumStorageDir: " + albumName);		
				
		File dir = new File(Environment.getExternalStoragePublicDirectory(
		        Environment.DIRECTORY_DOCUMENTS), albumName);
	    // mkdirs() also returns false when the folder already exists, so "NOT created" is logged
	    // on every start after the first.
	    if (!dir.mkdirs()) {
	    	writeToDebug("Directory NOT created: " + albumName);
	    } else {
	    	writeToDebug("Directory created: " + albumName);
	    }
	    
	    return dir;
	}
	
	public static void writeToDebug(String Message) {		
		try {				
			Log.d(TAG, Message);
			if (mDebugWriter != null)
	    	{		
	    		// Size is checked before each write. FileWriter buffers, so length() can lag
	    		// behind what was written and a file may end a little over the limit.
	    		if(mDebugFile.length() > MAX_LOG_FILE_SIZE) {
		    		// Close file and start a new one
	    			mDebugWriter.close();
		    		mDebugWriter = null;
		    		mDebugFile = null;
		    		      		
		    		initializeDebugLogFile();		    		
	    		}
	    		
		    	// Timestamp for the log line
		    	String currentDateTimeString = mDateTimeFormat.format(new Date());
	    		
	    		// Each line starts with an HH:mm:ss timestamp and ends with CRLF.
	    		mDebugWriter.write(currentDateTimeString + " - " + Message + "\r\n");   
	    	}
        } catch (Exception Ex) {
        	Log.d(TAG, "writeToDebug " + Message + " - Exception: " + Ex.getMessage());
        }
	}
	
	
    
    /***********************************************
    PING COMMAND
    *****************************************************/
    private void ProcessPingCommand() {
    	
    	writeToDebug("AthenaService - Ping Command");
    	
    }
    
    /***********************************************
    RELEASE COMMAND
    ************************************************/
    private void ProcessReleaseCommand(byte[] Content) {
    	
    	mCommandAcked = false;
    	mStatusMsg.Send("Not Connected", CONNECTION_STATUS_MSG);
    	mStatusMsg.Send("Released by Server", COMMAND_MSG);
    	
    }
    
    /***********************************************
    PROCESS THROUGHPUT TEST COMMAND V1
    ************************************************/
    
    private void ProcessThroughputTestV1(byte[] Content) {
    	
    	// V1 content is 14 consecutive int16 values (28 bytes) in the order read below; the order
    	// must match the sender's encoding.
    	writeToDebug("AthenaService.ProcessThroughputTest()");
    	ByteParser Parser;
    	
		try {
	    	int ActionID;
	    	int Protocol;
	    	int Direction;
	    	int Duration;
	        
	    	int DownlinkTrafficMode;
	        int DownlinkPacketInterval;
	        int DownlinkPacketSize;       
	        int DownlinkBurstDuration;
	        int DownlinkPauseToTrafficRatio;
	    	
	        int UplinkTrafficMode;
	        int UplinkPacketInterval;
	        int UplinkPacketSize;       
	        int UplinkBurstDuration;
	        int UplinkPauseToTrafficRatio;       
	        
	        // If parsing throws, the outer catch logs it and no test starts, though
	        // ProcessRxCommand still acks the key.
	        Parser = new ByteParser(Content);

	        ActionID = Parser.GetInt16();
	        Protocol = Parser.GetInt16();
	        Direction = Parser.GetInt16();
	        Duration = Parser.GetInt16();
	        
	        DownlinkTrafficMode = Parser.GetInt16();
	        DownlinkPacketInterval= Parser.GetInt16();
	        DownlinkPacketSize = Parser.GetInt16();       
	        DownlinkBurstDuration = Parser.GetInt16();
	        DownlinkPauseToTrafficRatio = Parser.GetInt16();

	        UplinkTrafficMode = Parser.GetInt16();
	        UplinkPacketInterval = Parser.GetInt16();
	        UplinkPacketSize = Parser.GetInt16();       
	        UplinkBurstDuration = Parser.GetInt16();
	        UplinkPauseToTrafficRatio = Parser.GetInt16();
	       
	    	writeToDebug("Action ID: " + ActionID);
	    	writeToDebug("Protocol: " + Protocol);   
	    	writeToDebug("Direction: " + Direction);
	    	
	    	writeToDebug("Duration: " + Duration);	
	    	
	    	writeToDebug("Downlink Traffic Mode: " + DownlinkTrafficMode);
	    	writeToDebug("Downlink Packet Size: " + DownlinkPacketSize);
	    	writeToDebug("Downlink Packet Interval: " + DownlinkPacketInterval);
	    	writeToDebug("Downlink Burst Duration: " + DownlinkBurstDuration);
	    	writeToDebug("Downlink Traffic To Pause Ratio: " + DownlinkPauseToTrafficRatio);
	    	
	    	writeToDebug("Uplink Traffic Mode: " + UplinkTrafficMode);
	    	writeToDebug("Uplink Packet Size: " + UplinkPacketSize);
	    	writeToDebug("Uplink Packet Interval: " + UplinkPacketInterval);
	    	writeToDebug("Uplink Burst Duration: " + UplinkBurstDuration);
	    	writeToDebug("Uplink Traffic To Pause Ratio: " + UplinkPauseToTrafficRatio);
	    	
	    	switch(Protocol) {
				case UDP:
					
					switch(Direction) {
						case BIDIRECTONAL:						
							try {
						    	writeToDebug("UDP Bi-Directional Test");
						    	//Start Uplink Thread
								UdpBiDirectional biDirectional = new UdpBiDirectional( ActionID, mServerIP, UDP_RX_PORT_UDP_TEST_UL, 
														Duration, DownlinkPacketSize, UplinkPacketSize, UplinkTrafficMode, UplinkPacketInterval, 1, mHandler);
								
								//Start Uplink Thread
								biDirectional.start();	
								// mTestInProgress is set only after start() returns, so a failed
								// construction or start leaves the client free for another test.
								mTestInProgress = true;
								
								
							} catch (Exception Ex) {							
								writeToDebug("UDP Bi-Directional Test Exception: " + Ex.getMessage());
							}  
						break;
						
						case DOWNLINK:
							try {
						    	writeToDebug("UDP Downlink Test");
						    	
								// Only the reference is dropped here; mTestInProgress is what
								// keeps a second test from starting.
								if(mUdpDownlink != null) {
					        		mUdpDownlink = null;
					        		System.gc();
					        	}
					        	
					        	//Start Downlink Thread
						    	mUdpDownlink = new UdpDownlink(ActionID, DownlinkTrafficMode, mServerIP, UDP_RX_PORT_UDP_TEST_RAW_DL,
								Duration, DownlinkPacketSize, 1, mHandler, DownlinkBurstDuration, DownlinkPauseToTrafficRatio);
						    	//Start Download Thread
						    	mUdpDownlink.start();	
						    	mTestInProgress = true;
							} catch (Exception Ex) {							
								writeToDebug("UDP Downlink Test Exception: " + Ex.getMessage());
							}   
						break;
						
						case UPLINK:							
							try {				
								writeToDebug("UDP Uplink Test Starting");
								
								if(mUdpUplink != null) {
					        		mUdpUplink = null;
					        		System.gc();
					        	}
								
								//Start Uplink Thread
								mUdpUplink = new UdpUplink( ActionID, UplinkTrafficMode, UplinkPacketInterval, mServerIP, UDP_RX_PORT_UDP_TEST_UL, 
														Duration, UplinkPacketSize, 1, mHandler, UplinkBurstDuration, UplinkPauseToTrafficRatio);
								
								//Start Uplink Thread
								mUdpUplink.start();	
								mTestInProgress = true;
								
								
							} catch (Exception Ex) {							
								writeToDebug("UDP Uplink Test Exception: " + Ex.getMessage());
							}   
						break;
	
						default:
	
				    	break;
					}
				break;
			    
				// TCP directions only report a status message. No test thread starts and
				// mTestInProgress stays false.
				case TCP:
					
					switch(Direction) {
						case BIDIRECTONAL:						
							try {
						    	writeToDebug("TCP Bi-Directional Test");
								mStatusMsg.Send("TCP Bi-Directional Test Starting", COMMAND_MSG);
						    	
							} catch (Exception Ex) {							
								writeToDebug("AthenaService - ProcessThroughputTest Exception: " + Ex.getMessage());
							}     	
						break;
						
						case DOWNLINK:
							try {		
								writeToDebug("TCP Downlink Test");
								mStatusMsg.Send("TCP Downlink Test Starting", COMMAND_MSG);
						    	
							} catch (Exception Ex) {							
								writeToDebug("AthenaService - ProcessThroughputTest Exception: " + Ex.getMessage());
							}     	    	
						break;
						
						case UPLINK:		        
							try {
						    	writeToDebug("TCP Uplink Test Starting");
						    	mStatusMsg.Send("TCP Uplink Test Starting", COMMAND_MSG);
						    	
						    	
							} catch (Exception Ex) {							
								writeToDebug("AthenaService - ProcessThroughputTest Exception: " + Ex.getMessage());
							}     	
						break;
	
						default:
	
				    	break;
					}
	
				break;
				
				// IPERF and unknown protocols or directions do nothing, and the caller still acks
				// them.
				case IPERF:		        
					
				break;
	
				default:
	
		    	break;
			}
			
		} catch (Exception Ex) {
			writeToDebug("AthenaService - ProcessThroughputTest Exception: " + Ex.getMessage());
		} finally {
			System.gc();
		}
    }   
        
    /***********************************************
    PROCESS THROUGHPUT TEST COMMAND V2
    ************************************************/
    private void ProcessThroughputTestV2(byte[] Content) {
    	
    	// V2 content: the four common int16 values, then for each direction five int16 values
    	// followed by Rx and Tx buffer sizes as int32, downlink first. That gives 14 × 2 + 4 × 4 =
    	// 44 bytes.
    	writeToDebug("AthenaService.ProcessThroughputTest()");
    	ByteParser Parser;
    	
		try {
	    	int ActionID;
	    	int Protocol;
	    	int Direction;
	    	int Duration;
	        
	    	int DownlinkTrafficMode;
	        int DownlinkPacketInterval;
	        int DownlinkPacketSize;       
	        int DownlinkBurstDuration;
	        int DownlinkPauseToTrafficRatio;
	    	int DownlinkRxBufferSize;
	    	int DownlinkTxBufferSize;
	    	
	        int UplinkTrafficMode;
	        int UplinkPacketInterval;
	        int UplinkPacketSize;       
	        int UplinkBurstDuration;
	        int UplinkPauseToTrafficRatio; 
	        int UplinkRxBufferSize;
	    	int UplinkTxBufferSize;
	        
	        Parser = new ByteParser(Content);

	        ActionID = Parser.GetInt16();
	        Protocol = Parser.GetInt16();
	        Direction = Parser.GetInt16();
	        Duration = Parser.GetInt16();
	        
	        DownlinkTrafficMode = Parser.GetInt16();
	        DownlinkPacketInterval= Parser.GetInt16();
	        DownlinkPacketSize = Parser.GetInt16();       
	        DownlinkBurstDuration = Parser.GetInt16();
	        DownlinkPauseToTrafficRatio = Parser.GetInt16();
	        DownlinkRxBufferSize = Parser.GetInt32();
	        DownlinkTxBufferSize = Parser.GetInt32();
	        
	        UplinkTrafficMode = Parser.GetInt16();
	        UplinkPacketInterval = Parser.GetInt16();
	        UplinkPacketSize = Parser.GetInt16();       
	        UplinkBurstDuration = Parser.GetInt16();
	        UplinkPauseToTrafficRatio = Parser.GetInt16();  
	        UplinkRxBufferSize = Parser.GetInt32();
	        UplinkTxBufferSize = Parser.GetInt32();
	       
	    	writeToDebug("Action ID: " + ActionID);
	    	writeToDebug("Protocol: " + Protocol);   
	    	writeToDebug("Direction: " + Direction);
	    	
	    	writeToDebug("Duration: " + Duration);	
	    	
	    	writeToDebug("Downlink Traffic Mode: " + DownlinkTrafficMode);
	    	writeToDebug("Downlink Packet Size: " + DownlinkPacketSize);
	    	writeToDebug("Downlink Packet Interval: " + DownlinkPacketInterval);
	    	writeToDebug("Downlink Burst Duration: " + DownlinkBurstDuration);
	    	writeToDebug("Downlink Traffic To Pause Ratio: " + DownlinkPauseToTrafficRatio);
	    	writeToDebug("Downlink Rx Buffer Size: " + DownlinkRxBufferSize);
	    	writeToDebug("Downlink Tx Buffer Size: " + DownlinkTxBufferSize);
	    	
	    	writeToDebug("Uplink Traffic Mode: " + UplinkTrafficMode);
	    	writeToDebug("Uplink Packet Size: " + UplinkPacketSize);
	    	writeToDebug("Uplink Packet Interval: " + UplinkPacketInterval);
	    	writeToDebug("Uplink Burst Duration: " + UplinkBurstDuration);
	    	writeToDebug("Uplink Traffic To Pause Ratio: " + UplinkPauseToTrafficRatio);
	    	writeToDebug("Uplink Rx Buffer Size: " + UplinkRxBufferSize);
	    	writeToDebug("Uplink Tx Buffer Size: " + UplinkTxBufferSize);
	    	
	    	switch(Protocol) {
				case UDP:
					
					switch(Direction) {
						case BIDIRECTONAL:						
							try {
						    	writeToDebug("UDP Bi-Directional Test");
						    	//Start Uplink Thread
								UdpBiDirectional biDirectional = new UdpBiDirectional( ActionID, mServerIP, UDP_RX_PORT_UDP_TEST_UL, 
														Duration, DownlinkPacketSize, UplinkPacketSize, UplinkTrafficMode, UplinkPacketInterval, 1, mHandler);
								
								// Buffer sizes are set as fields before start() so the test thread
								// sees them. The V1 path leaves them at their defaults.
								biDirectional.DownlinkRxBufferSize 	= DownlinkRxBufferSize;
								biDirectional.DownlinkTxBufferSize 	= DownlinkTxBufferSize;
								biDirectional.UplinkRxBufferSize 	= UplinkRxBufferSize;
								biDirectional.UplinkTxBufferSize 	= UplinkTxBufferSize;								
								
								
								//Start Uplink Thread
								biDirectional.start();	
								mTestInProgress = true;
								
								
							} catch (Exception Ex) {							
								writeToDebug("UDP Bi-Directional Test Exception: " + Ex.getMessage());
							}  
						break;
						
						case DOWNLINK:
							try {
						    	writeToDebug("UDP Downlink Test");
						    	
								if(mUdpDownlink != null) {
					        		mUdpDownlink = null;
					        		System.gc();
					        	}
					        	
					        	//Start Downlink Thread
						    	mUdpDownlink = new UdpDownlink(ActionID, DownlinkTrafficMode, mServerIP, UDP_RX_PORT_UDP_TEST_RAW_DL,
								Duration, DownlinkPacketSize, 1, mHandler, DownlinkBurstDuration, DownlinkPauseToTrafficRatio,
								DownlinkRxBufferSize, DownlinkTxBufferSize);
						    	//Start Download Thread
						    	mUdpDownlink.start();	
						    	mTestInProgress = true;
							} catch (Exception Ex) {							
								writeToDebug("UDP Downlink Test Exception: " + Ex.getMessage());
							}   
						break;
						
						case UPLINK:							
							try {				
								writeToDebug("UDP Uplink Test Starting");
								
								if(mUdpUplink != null) {
					        		mUdpUplink = null;
					        		System.gc();
					        	}
								
								//Start Uplink Thread
								mUdpUplink = new UdpUplink( ActionID, UplinkTrafficMode, UplinkPacketInterval, mServerIP, UDP_RX_PORT_UDP_TEST_UL, 
														Duration, UplinkPacketSize, 1, mHandler, UplinkBurstDuration, UplinkPauseToTrafficRatio, 
														UplinkRxBufferSize, UplinkTxBufferSize );
								
								//Start Uplink Thread
								mUdpUplink.start();	
								mTestInProgress = true;
								
								
							} catch (Exception Ex) {							
								writeToDebug("UDP Uplink Test Exception: " + Ex.getMessage());
							}   
						break;
	
						default:
	
				    	break;
					}
				break;
			    
				case TCP:
					
					switch(Direction) {
						case BIDIRECTONAL:						
							try {
						    	writeToDebug("TCP Bi-Directional Test");
								mStatusMsg.Send("TCP Bi-Directional Test Starting", COMMAND_MSG);
						    	
							} catch (Exception Ex) {							
								writeToDebug("AthenaService - ProcessThroughputTest Exception: " + Ex.getMessage());
							}     	
						break;
						
						case DOWNLINK:
							try {		
								writeToDebug("TCP Downlink Test");
								mStatusMsg.Send("TCP Downlink Test Starting", COMMAND_MSG);
						    	
							} catch (Exception Ex) {							
								writeToDebug("AthenaService - ProcessThroughputTest Exception: " + Ex.getMessage());
							}     	    	
						break;
						
						case UPLINK:		        
							try {
						    	writeToDebug("TCP Uplink Test Starting");
						    	mStatusMsg.Send("TCP Uplink Test Starting", COMMAND_MSG);
						    	
						    	
							} catch (Exception Ex) {							
								writeToDebug("AthenaService - ProcessThroughputTest Exception: " + Ex.getMessage());
							}     	
						break;
	
						default:
	
				    	break;
					}
	
				break;
				
				case IPERF:		        
					
				break;
	
				default:
	
		    	break;
			}
			
		} catch (Exception Ex) {
			writeToDebug("AthenaService - ProcessThroughputTest Exception: " + Ex.getMessage());
		} finally {
			System.gc();
		}
    }
    
    /**
     * ProcessRxCommand acks the request; this method only writes a log line.
     */
    private void ProcessDebugLogRequest(byte[] Content) {
    	
    	writeToDebug("AthenaService - ProcessDebugLogRequest()");
    	
    }
    
}
