/*
 * Plain stand-in for the RFID reader's library (com.uk.tsl.rfid.asciiprotocol): the reader is a
 * device, so this only lets the app connect and gives back as reads the tag ids the user supplies.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

/**
 * A command sent to the reader as one text line.
 */
public abstract class AsciiCommand {

    /** The line sent to the reader. */
    public abstract String getCommandLine();

    /** Appends " -&lt;option&gt; &lt;value&gt;" when the value is specified. */
    protected static void appendOption(StringBuilder line, String option, String value) {
        if (value != null && !value.isEmpty()) {
            line.append(" -").append(option).append(' ').append(value);
        }
    }
}
