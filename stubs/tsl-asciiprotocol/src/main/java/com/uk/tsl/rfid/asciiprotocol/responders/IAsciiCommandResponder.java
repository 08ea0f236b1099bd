/*
 * Plain stand-in for the RFID reader's library (com.uk.tsl.rfid.asciiprotocol): the reader is a
 * device, so this only lets the app connect and gives back as reads the tag ids the user supplies.
 */
package com.uk.tsl.rfid.asciiprotocol.responders;

/**
 * Receives the lines the reader sends, in order.
 */
public interface IAsciiCommandResponder {

    /**
     * @param fullLine           one line received from the reader
     * @param moreLinesAvailable whether further lines of the same answer follow
     * @return true when the line was dealt with, so later responders do not get it
     */
    boolean processReceivedLine(String fullLine, boolean moreLinesAvailable);
}
