/*
 * Plain stand-in for the RFID reader's library (com.uk.tsl.rfid.asciiprotocol): the reader is a
 * device, so this only lets the app connect and gives back as reads the tag ids the user supplies.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

/**
 * How long the reader's alert lasts.
 */
public enum AlertDuration {
    NOT_SPECIFIED(""),
    SHORT("sho"),
    MEDIUM("med"),
    LONG("lon");

    private final String argument;

    AlertDuration(String argument) {
        this.argument = argument;
    }

    /** The value as written in a command line; "" when not specified. */
    public String getArgument() {
        return argument;
    }
}
