/*
 * Plain stand-in for the RFID reader's library (com.uk.tsl.rfid.asciiprotocol): the reader is a
 * device, so this only lets the app connect and gives back as reads the tag ids the user supplies.
 */
package com.uk.tsl.rfid.asciiprotocol.enumerations;

/**
 * The pitch of the reader's buzzer.
 */
public enum BuzzerTone {
    NOT_SPECIFIED(""),
    LOW("low"),
    MEDIUM("med"),
    HIGH("high");

    private final String argument;

    BuzzerTone(String argument) {
        this.argument = argument;
    }

    /** The value as written in a command line; "" when not specified. */
    public String getArgument() {
        return argument;
    }
}
