/*
 * Runs one UDP uplink throughput test on its own thread against a server given by the public
 * fields, which run reads and so must be set before start(). run opens the socket, then sends a
 * STARTED command and retries until the server acknowledges it with the same key. Only after that
 * acknowledgement does it send fixed-size TRAFFIC datagrams for mDuration seconds, either back to
 * back or one per interval. The traffic is framed by bursts of START and END packets. It then
 * reports the packet count in a COMPLETE command and always closes the socket. interrupt() clears
 * mIsAlive, which the send loops poll to stop early.
 */
package com.syritix.athenaclient;

import android.os.Handler;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Random;

public class UdpUplinkTest extends Thread {

    private final static String TAG                 = "Athena";
    /**
     * Subtracted from mPacketSize so that payload plus headers equals mPacketSize on the wire; for
     * example, 1024 leaves a 982-byte payload.
     */
    private int     UDP_HEADER_SIZE                 = 42;                       // ETH : 14, IP : 20, UDP : 8
    /**
     * Number of send and receive rounds in SendCommand; with its 400 ms receive timeout, a command
     * gives up after about 4 s.
     */
    private int     RETRY_ATTEMPTS                  = 10;
    private Handler mHandler                        = null;
    private int     mIndex                          = 0;
    /**
     * Cleared by interrupt(); both traffic loops check it before each send, so a test can end
     * before mDuration expires.
     */
    private Boolean mIsAlive                        = true;
    public int      mTestPort                       = 11001;
    public String   mServerIP                       = "";
    /**
     * Total bytes per datagram including UDP_HEADER_SIZE, and also the size of the reply buffer in
     * SendCommand. Values below 49 leave too little payload for the 7-byte TRAFFIC marker, so the
     * measurement throws, logs and sends no traffic.
     */
    public int      mPacketSize                     = 1024;
    /**
     * In seconds, converted to milliseconds when the end time is computed.
     */
    public int      mDuration                       = 30;
    public int      mActivityId                     = 0;
    /**
     * 1 sends continuously, 0 paces packets by mInterval, and any other value sends no traffic.
     */
    public int      mTrafficMode                    = 0;
    /**
     * Milliseconds between packets in mode 0; 0 sends on every loop pass.
     */
    public int      mInterval                       = 0;
    public int      mBurstDuration                  = 0;
    public int      mTrafficToPauseRatio            = 0;
    /**
     * Drawn once per instance and only appended to the exception log line, telling apart failures
     * of concurrent tests.
     */
    private int     mRandom                         = 0;

    private DatagramSocket  mSocket                 = null;
    private InetAddress     mAddress                = null;
    /**
     * Counts datagrams passed to send() during the measurement, not datagrams received, and is
     * sent to the server in COMPLETE.
     */
    private long            mPacketCount            = 0;
    private DatagramPacket  mTxPacket;
    private DatagramPacket  mRxPacket;

    /**
     * Both buffer sizes are applied to the socket in InitializeSocket.
     */
    public int      mRxBufferSize                   = 4090;
    public int      mTxBufferSize                   = 4090;
    private double  TEST_TIMEOUT                    = 3;

    public UdpUplinkTest(Handler handler, int index) {
        mHandler = handler;
        mIndex = index;

        Random random = new Random();
        mRandom = random.nextInt();

    }

    /**
     * The flag is cleared before the thread's interrupt status is set, so the send loops see it on
     * their next pass.
     */
    @Override
    public void interrupt() {
        mIsAlive = false;
        super.interrupt();
    }

    /**
     * Payload is a 16-bit service code and a 16-bit activity id, wrapped with a fresh key;
     * succeeds only when an ACK echoes that key.
     */
    private boolean SendStartTest() {
        AthenaService.writeToDebug("UdpUplinkTest - SendStartTest()");

        ByteBuilder bb = new ByteBuilder();
        bb.AddInt16(AthenaService.THROUGHPUT_TEST);    // Service Code
        bb.AddInt16(mActivityId);

        int key = KeyGenerator.NewKey();
        byte[] cmdData = CmdBuilder.Construct(key, AthenaService.STARTED, bb.GetArray());

        return SendCommand(cmdData, key);
    }

    /**
     * Same layout as the start command plus the 64-bit packet count.
     */
    private boolean SendComplete() {
        AthenaService.writeToDebug("UdpUplinkTest - SendComplete()");

        ByteBuilder bb = new ByteBuilder();
        bb.AddInt16(AthenaService.THROUGHPUT_TEST);    // Service Code
        bb.AddInt16(mActivityId);
        bb.AddLong(mPacketCount);

        int key = KeyGenerator.NewKey();
        byte[] cmdData = CmdBuilder.Construct(key, AthenaService.COMPLETE, bb.GetArray());

        return SendCommand(cmdData, key);
    }

    /**
     * Each round resends txdata and waits for one reply, so a lost command or lost ACK is covered
     * by the next round. Returns true as soon as a valid ACK carrying cmdKey arrives, otherwise
     * false after RETRY_ATTEMPTS rounds.
     */
    private boolean SendCommand(byte[] txdata, int cmdKey) {

        AthenaService.writeToDebug("UdpUplinkTest - SendCommand()");

        try {
            // Overrides the 2000 ms set in InitializeSocket, so a silent server costs one 400 ms
            // timeout per round, caught by the inner catch.
            mSocket.setSoTimeout(400);        // This is for better resolution that we handle ourself

            int count = 0;
            Boolean cmdSuccess = false;
            int rxDataLen = mPacketSize;
            byte[] rxData = new byte[rxDataLen];

            // mTxPacket is a shared field that the later send methods replace with their own
            // packets.
            mTxPacket = new DatagramPacket(txdata, txdata.length, mAddress, mTestPort);
            mRxPacket = new DatagramPacket(rxData, rxDataLen, mAddress, mTestPort);

            do {
                try {
                    mSocket.send(mTxPacket);
                    mSocket.receive(mRxPacket);

                    CmdParser command = new CmdParser(rxData);

                    // Raw test markers are checked only when the bytes do not parse as a valid
                    // command; such replies are logged and the loop continues.
                    if(command.IsValid == true) {
                        if(command.CommandID == AthenaService.ACK) {
                            AthenaService.writeToDebug("UdpUplinkTest - Received ACK");
                            // An ACK with another key, such as a late ACK for an earlier command,
                            // does not end the loop, and the round still counts.
                            if(command.Key == cmdKey) {
                                cmdSuccess = true;
                            }
                        }
                        else {
                            AthenaService.writeToDebug("UdpUplinkTest - Received UNKOWN COMMAND: " + command.CommandID);
                        }
                    }
                    else if((rxData[0] == 'W') && (rxData[1] == 'A') && (rxData[2] == 'I') && (rxData[3] == 'T') ) {
                        AthenaService.writeToDebug("UdpUplinkTest - Received WAIT PACKET");
                    }
                    else if((rxData[0] == 'E') && (rxData[1] == 'N') && (rxData[2] == 'D') && (rxData[3] == 0) ) {
                        AthenaService.writeToDebug("UdpUplinkTest - Received END PACKET");
                    }
                    else if((rxData[0] == 'S') && (rxData[1] == 'T') && (rxData[2] == 'A') && (rxData[3] == 'R') ) {
                        AthenaService.writeToDebug("UdpUplinkTest - Received START PACKET");
                    }
                    else {
                        String cmdString = "";

                        // Logs the first 10 bytes as signed decimal values for diagnosis.
                        for(int i = 0; i < 10; i++) {
                            cmdString += rxData[i] + ", ";
                        }

                        AthenaService.writeToDebug("UdpUplinkTest - Received INVALID COMMAND : "+cmdString);
                    }
                }
                // Do nothing, we have time-outs every 400ms so a lot if exception expected
                catch(Exception e) {
                }

                // Every round counts, whether it ended in a reply, a timeout or another exception.
                count++;
            }
            while(cmdSuccess == false && count < RETRY_ATTEMPTS);

            return cmdSuccess;

        }
        catch(Exception e) {
            // Reached when the socket cannot be configured, for example when InitializeSocket
            // failed and mSocket is null, so the command reports failure.
            AthenaService.writeToDebug("UdpUplinkTest - SendCommand() Exception : "+e.getMessage());
            return false;
        }
    }

    /**
     * Sends 100 identical full-size datagrams starting with START. UDP does not guarantee
     * delivery, so the repeats raise the chance that one arrives. Any send error is silently
     * ignored.
     */
    private void SendStartPacket() {
        AthenaService.writeToDebug("UdpUplinkTest - SendStartPacket()");
        try {

            int dataLen = mPacketSize - UDP_HEADER_SIZE;
            byte[] data = new byte[dataLen];

            data[0] = 'S';
            data[1] = 'T';
            data[2] = 'A';
            data[3] = 'R';
            data[4] = 'T';

            mTxPacket = new DatagramPacket(data, dataLen, mAddress, mTestPort);
            for(int loop = 0; loop < 100; loop++) {
                mSocket.send(mTxPacket);
            }
        }
        catch(Exception e) {
        }
    }

    /**
     * The fourth byte stays zero from array initialisation, which is the END form that SendCommand
     * recognises.
     */
    private void SendEndPacket() {
        AthenaService.writeToDebug("UdpUplinkTest - SendEndPacket()");
        try {

            int dataLen = mPacketSize - UDP_HEADER_SIZE;
            byte[] data = new byte[dataLen];

            data[0] = 'E';
            data[1] = 'N';
            data[2] = 'D';

            mTxPacket = new DatagramPacket(data, dataLen, mAddress, mTestPort);
            for(int loop = 0; loop < 100; loop++) {
                mSocket.send(mTxPacket);
            }
        }
        catch(Exception e) {
            AthenaService.writeToDebug("UdpUplinkTest - SendEndPacket() - Exception : "+e.getMessage());
        }
    }

    /**
     * One payload buffer is reused for every datagram: only the marker bytes are set and the rest
     * stay zero.
     */
    private void PerformUplinkThroughputMeasurement() {

        AthenaService.writeToDebug("UdpUplinkTest - PerformUplinkThroughputMeasurement()");

        try {
            long nextSendTime = 0;

            mPacketCount = 0;

            int dataLen = mPacketSize - UDP_HEADER_SIZE;
            byte[] data = new byte[dataLen];

            data[0] = 'T';
            data[1] = 'R';
            data[2] = 'A';
            data[3] = 'F';
            data[4] = 'F';
            data[5] = 'I';
            data[6] = 'C';

            if(mTrafficMode == 1) {   // Continuous Stream

                // Sending start packet so so server can start monitoring traffic, so we can perform data rate measurement
                SendStartPacket();

                mTxPacket = new DatagramPacket(data, dataLen, mAddress, mTestPort);

                // For example, mDuration 30 ends the loop 30000 ms after now on the monotonic
                // elapsed-time clock.
                long endTime = SystemClock.elapsedRealtime() + (mDuration * 1000);

                // There is no pacing here; the send rate is limited only by how fast send()
                // returns.
                while(SystemClock.elapsedRealtime() <= endTime) {
                    if(mIsAlive) {
                        mSocket.send(mTxPacket);
                        mPacketCount++;
                    }
                    else {
                        break;
                    }
                }

                // Notifying server that we are complete, so that data rate measurements should be stopped on server side.
                SendEndPacket();
            }
            else if(mTrafficMode == 0) {                // Packets Per Second

                // Sending start packet so so server can start monitoring traffic, so we can perform data rate measurement
                SendStartPacket();
                mTxPacket = new DatagramPacket(data, dataLen, mAddress, mTestPort);

                // The first TRAFFIC packet leaves one interval after the start burst, not at once.
                nextSendTime =  SystemClock.elapsedRealtime() + mInterval;

                long endTime = SystemClock.elapsedRealtime() + (mDuration * 1000);

                // Busy-waits on the clock. With mInterval 100 and mDuration 30, this gives at most
                // about 300 packets, because each gap is at least the interval.
                while(SystemClock.elapsedRealtime() <= endTime && mIsAlive) {

                    // A failed send is skipped without counting, so one error does not abort the
                    // run.
                    try {
                        if(SystemClock.elapsedRealtime() >= nextSendTime) {
                            mSocket.send(mTxPacket);
                            mPacketCount++;
                            // Scheduled from the actual send time, so late sends push later ones
                            // back rather than catching up.
                            nextSendTime = SystemClock.elapsedRealtime() + mInterval;
                        }
                    }
                    catch(Exception e) {
                    }
                }

                // Notifying server that we are complete, so that data rate measurements should be stopped on server side.
                SendEndPacket();
            }
            // Other modes send no traffic; run() closes the socket after SendComplete
        }
        catch(Exception e) {
            AthenaService.writeToDebug("UdpUplinkTest - PerformUplinkThroughputMeasurement() - Exception : "+e.getMessage());
        }
    }

    /**
     * Returns false if name resolution or socket setup throws, which leaves mAddress or mSocket
     * unset for the later steps.
     */
    private boolean InitializeSocket() {

        AthenaService.writeToDebug("UdpUplinkTest - InitializeSocket() - Server IP : "+mServerIP);

        try {
            mAddress = InetAddress.getByName(mServerIP);
            mSocket = new DatagramSocket();
            mSocket.setSoTimeout(2000);

            mSocket.setReceiveBufferSize(mRxBufferSize);
            mSocket.setSendBufferSize(mTxBufferSize);

            AthenaService.writeToDebug("SOCKET: Timeout: 2000, RxBuffer: " + mRxBufferSize + ", TxBuffer: " + mTxBufferSize + ", TestTimeout: " + TEST_TIMEOUT);

            return true;
        }
        catch (UnknownHostException e) {
            AthenaService.writeToDebug("UdpUplinkTest - InitializeSocket() - UnknownHostException : "+e.getMessage());
        }
        catch (SocketException e) {
            AthenaService.writeToDebug("UdpUplinkTest - InitializeSocket() - SocketException : "+e.getMessage());
        }

        return false;
    }

    /**
     * Runs the order the server expects: start handshake, traffic, then the completion report; the
     * finally block releases the socket on every path.
     */
    @Override
    public void run() {

        AthenaService.writeToDebug("UDP Uplink Test");
        AthenaService.writeToDebug("Activity ID : "+mActivityId);
        AthenaService.writeToDebug("Index : "+mIndex);
        AthenaService.writeToDebug("Port : "+mTestPort);
        AthenaService.writeToDebug("Address : "+mServerIP);
        AthenaService.writeToDebug("Duration : "+mDuration);
        AthenaService.writeToDebug("Packet Size : "+mPacketSize);

        InitializeSocket();

        try {

            // No traffic is sent unless the server acknowledged the start command.
            if(SendStartTest()) {
                AthenaService.writeToDebug("UdpUplinkTest - TEST STARTED");
                PerformUplinkThroughputMeasurement();
                if(SendComplete()) {
                    AthenaService.writeToDebug("UdpUplinkTest - Server ACKED COMPLETE COMMAND");
                }
                else {
                    AthenaService.writeToDebug("UdpUplinkTest - Server FAILED TO ACKED COMPLETE COMMAND");
                }
            }
            else {
                AthenaService.writeToDebug("UdpUplinkTest - FAILED TO START TEST");
            }
        }
        catch(Exception e) {
            AthenaService.writeToDebug("AthenaService - UDP Uplink Test () - Exception: " + e.getMessage() + " - " + mRandom);
        }
        finally {
            // The null check covers the case where InitializeSocket never created a socket.
            if(mSocket != null) {
                mSocket.close();

                mSocket = null;

                mTxPacket = null;
                mRxPacket = null;
            }
        }
    }
}
