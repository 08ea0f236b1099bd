/*
 * Plain stand-in for the RFID reader's library (com.uk.tsl.rfid.asciiprotocol): the reader is a
 * device, so this only lets the app connect and gives back as reads the tag ids the user supplies.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

import android.util.Log;

/**
 * Writes every line received from the reader to the log and leaves it to the other responders.
 */
public class LoggerResponder implements IAsciiCommandResponder {

    private static final String TAG = "LoggerResponder";

    @Override
    public boolean processReceivedLine(String fullLine, boolean moreLinesAvailable) {
        Log.d(TAG, fullLine);
        return false;
    }
}
