/*
 * Plain stand-in for the RFID reader's library (com.uk.tsl.rfid.asciiprotocol): the reader is a
 * device, so this only lets the app connect and gives back as reads the tag ids the user supplies.
 */
package com.uk.tsl.rfid.asciiprotocol.commands;

import com.uk.tsl.rfid.asciiprotocol.enumerations.AlertDuration;
import com.uk.tsl.rfid.asciiprotocol.enumerations.BuzzerTone;
import com.uk.tsl.rfid.asciiprotocol.enumerations.TriState;

/**
 * Makes the reader buzz and/or vibrate.
 */
public class AlertCommand extends AsciiCommand {

    private AlertDuration duration = AlertDuration.NOT_SPECIFIED;
    private TriState enableVibrator = TriState.NOT_SPECIFIED;
    private TriState enableBuzzer = TriState.NOT_SPECIFIED;
    private BuzzerTone tone = BuzzerTone.NOT_SPECIFIED;

    public void setDuration(AlertDuration duration) {
        this.duration = duration;
    }

    public void setEnableVibrator(TriState enableVibrator) {
        this.enableVibrator = enableVibrator;
    }

    public void setEnableBuzzer(TriState enableBuzzer) {
        this.enableBuzzer = enableBuzzer;
    }

    public void setTone(BuzzerTone tone) {
        this.tone = tone;
    }

    @Override
    public String getCommandLine() {
        StringBuilder line = new StringBuilder(".al");
        appendOption(line, "b", enableBuzzer.getArgument());
        appendOption(line, "v", enableVibrator.getArgument());
        appendOption(line, "d", duration.getArgument());
        appendOption(line, "t", tone.getArgument());
        return line.toString();
    }
}
