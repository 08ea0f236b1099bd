/*
 * Plain stand-in for the RFID reader's library (com.uk.tsl.rfid.asciiprotocol): the reader is a
 * device, so this only lets the app connect and gives back as reads the tag ids the user supplies.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

/**
 * Sets the reader's inventory (tag reading) parameters.
 */
public class InventoryCommand extends AsciiCommand {

    /** Output power in dBm; 0 leaves the reader's own. */
    private int outputPower;

    public void setOutputPower(int outputPower) {
        this.outputPower = outputPower;
    }

    @Override
    public String getCommandLine() {
        StringBuilder line = new StringBuilder(".iv");
        appendOption(line, "o", outputPower > 0 ? String.valueOf(outputPower) : "");
        return line.toString();
    }
}
