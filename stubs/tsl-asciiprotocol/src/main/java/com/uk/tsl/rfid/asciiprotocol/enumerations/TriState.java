/*
 * Plain stand-in for the RFID reader's library (com.uk.tsl.rfid.asciiprotocol): the reader is a
 * device, so this only lets the app connect and gives back as reads the tag ids the user supplies.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

/**
 * A switch of a command that may be left as the reader has it.
 */
public enum TriState {
    NOT_SPECIFIED(""),
    YES("on"),
    NO("off");

    private final String argument;

    TriState(String argument) {
        this.argument = argument;
    }

    /** The value as written in a command line; "" when not specified. */
    public String getArgument() {
        return argument;
    }
}
