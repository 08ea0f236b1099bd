package abs.ra.reading.rfid;

import android.os.Handler;

import com.uk.tsl.rfid.asciiprotocol.AsciiCommander;
import com.uk.tsl.rfid.asciiprotocol.commands.InventoryCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;

/**
 * Continuous tag reading with the RFID reader: while enabled, every transponder line the reader
 * sends ("EP: &lt;tag id&gt;") is passed to the handler as a MESSAGE_TAG_READ message whose obj
 * is "EPC: &lt;tag id&gt;". The reading parameters (output power) are held in getCommand() and
 * sent to the reader by updateConfiguration().
 */
public class InventoryModel {

    /** what of the message sent for each tag read */
    public static final int MESSAGE_TAG_READ = 2;

    private static final String TRANSPONDER_LINE_PREFIX = "EP:";

    private final InventoryCommand command = new InventoryCommand();

    private AsciiCommander commander;
    private volatile Handler handler;
    private boolean enabled;

    private final IAsciiCommandResponder transponderResponder = new IAsciiCommandResponder() {
        @Override
        public boolean processReceivedLine(String fullLine, boolean moreLinesAvailable) {
            if (fullLine == null || !fullLine.startsWith(TRANSPONDER_LINE_PREFIX)) {
                return false;
            }
            String tagID = fullLine.substring(TRANSPONDER_LINE_PREFIX.length()).trim();
            Handler target = handler;
            if (target != null && !tagID.isEmpty()) {
                target.obtainMessage(MESSAGE_TAG_READ, "EPC: " + tagID).sendToTarget();
            }
            return true;
        }
    };

    /**
     * Sets the reader link to use; while enabled, reading moves over to the new one. Null leaves
     * the model without a reader.
     */
    public synchronized void setCommander(AsciiCommander commander) {
        if (enabled && this.commander != null) {
            this.commander.removeResponder(transponderResponder);
        }
        this.commander = commander;
        if (enabled && commander != null) {
            commander.addResponder(transponderResponder);
        }
    }

    /** The handler that gets the reads; null stops passing them on. */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /** Starts (true) or stops (false) taking the reader's tag reads. */
    public synchronized void setEnabled(boolean enabled) {
        if (this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        if (commander != null) {
            if (enabled) {
                commander.addResponder(transponderResponder);
            } else {
                commander.removeResponder(transponderResponder);
            }
        }
    }

    /** The reading parameters; send them with updateConfiguration(). */
    public InventoryCommand getCommand() {
        return command;
    }

    /** Sends the reading parameters to the reader when it is connected. */
    public void updateConfiguration() {
        if (commander != null && commander.isConnected()) {
            commander.executeCommand(command);
        }
    }
}
