/*
 * Plain stand-in for the RFID reader's library (com.uk.tsl.rfid.asciiprotocol): the reader is a
 * device, so this only lets the app connect and gives back as reads the tag ids the user supplies.
 */
package com.uk.tsl.rfid.asciiprotocol;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.uk.tsl.rfid.asciiprotocol.commands.AsciiCommand;
import com.uk.tsl.rfid.asciiprotocol.responders.IAsciiCommandResponder;
import com.uk.tsl.utils.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The link to one reader. connect() brings the link up on a thread of its own; while connected,
 * the "reader" reads the tag ids listed in a text file, one id a line, and sends each one once per
 * connection as a line "EP: &lt;id&gt;" (a batch ends with "OK:"). Lines added to the file later
 * are read as they come; a file rewritten shorter is read again from its start.
 * <p>
 * The file is named by the system property {@value #TAGS_FILE_PROPERTY}; without it, it is
 * {@value #DEFAULT_TAGS_FILE_NAME} in the app's files folder.
 * <p>
 * Each received line goes to the responders in the order they were added, until one of them
 * takes it. A command sent while connected is answered "CS: &lt;command line&gt;" and "OK:".
 */
public class AsciiCommander {

    private static final String TAG = "AsciiCommander";

    /** System property naming the file of tag ids the reader gives as reads. */
    public static final String TAGS_FILE_PROPERTY = "tsl.tags.file";

    /** The file of tag ids in the app's files folder, used when the property is not set. */
    public static final String DEFAULT_TAGS_FILE_NAME = "tsl-tags.txt";

    /** Time the link takes to come up. */
    private static final long CONNECT_DELAY_MS = 200;

    /** How often the tag file is looked at while connected. */
    private static final long POLL_INTERVAL_MS = 200;

    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }

    private final Context context;
    private final List<IAsciiCommandResponder> responders = new CopyOnWriteArrayList<>();
    private final Object lineLock = new Object();
    private IAsciiCommandResponder synchronousResponder;

    private volatile ConnectionState connectionState = ConnectionState.DISCONNECTED;
    private BluetoothDevice lastDevice;
    private ReaderThread readerThread;

    public AsciiCommander(Context context) {
        this.context = context;
    }

    public ConnectionState getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return connectionState == ConnectionState.CONNECTED;
    }

    /**
     * Starts connecting and returns at once. A null device connects again to the last one; with
     * none known nothing happens.
     */
    public synchronized void connect(BluetoothDevice device) {
        if (device != null) {
            lastDevice = device;
        }
        if (lastDevice == null) {
            Log.w(TAG, "connect: no device");
            return;
        }
        stopReader();
        connectionState = ConnectionState.CONNECTING;
        readerThread = new ReaderThread(tagsFile());
        readerThread.start();
    }

    public synchronized void disconnect() {
        stopReader();
        connectionState = ConnectionState.DISCONNECTED;
    }

    public void addResponder(IAsciiCommandResponder responder) {
        responders.add(responder);
    }

    public void removeResponder(IAsciiCommandResponder responder) {
        responders.remove(responder);
    }

    /**
     * Adds (once) the responder that takes the replies to commands ("OK:", "ER:" and the command
     * echo), so that later responders only see what the reader sends of its own.
     */
    public synchronized void addSynchronousResponder() {
        if (synchronousResponder == null) {
            synchronousResponder = new IAsciiCommandResponder() {
                @Override
                public boolean processReceivedLine(String fullLine, boolean moreLinesAvailable) {
                    return fullLine.startsWith("OK:") || fullLine.startsWith("ER:") || fullLine.startsWith("CS:");
                }
            };
        }
        if (!responders.contains(synchronousResponder)) {
            responders.add(synchronousResponder);
        }
    }

    /**
     * Sends the command to the reader and passes its answer to the responders. Without a
     * connection the command is dropped.
     */
    public void executeCommand(AsciiCommand command) {
        String line = command.getCommandLine();
        if (!isConnected()) {
            Log.w(TAG, "not connected, command dropped: " + line);
            return;
        }
        synchronized (lineLock) {
            receiveLine("CS: " + line, true);
            receiveLine("OK:", false);
        }
    }

    private void receiveLine(String line, boolean moreLinesAvailable) {
        for (IAsciiCommandResponder responder : responders) {
            if (responder.processReceivedLine(line, moreLinesAvailable)) {
                break;
            }
        }
    }

    private File tagsFile() {
        String path = System.getProperty(TAGS_FILE_PROPERTY);
        if (!StringHelper.isNullOrEmpty(path)) {
            return new File(path);
        }
        return new File(context.getFilesDir(), DEFAULT_TAGS_FILE_NAME);
    }

    private void stopReader() {
        if (readerThread != null) {
            readerThread.interrupt();
            readerThread = null;
        }
    }

    /**
     * The reader's side of the link: comes up, then sends the tag ids of the file.
     */
    private class ReaderThread extends Thread {

        private final File tagsFile;
        private int tagsSent;
        private long lastLength = -1;

        ReaderThread(File tagsFile) {
            super("TSL READER");
            this.tagsFile = tagsFile;
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                Thread.sleep(CONNECT_DELAY_MS);
                synchronized (AsciiCommander.this) {
                    if (readerThread != this) {
                        return;
                    }
                    connectionState = ConnectionState.CONNECTED;
                }
                Log.d(TAG, "connected, reading tag ids from " + tagsFile);
                while (!isInterrupted()) {
                    sendNewTags();
                    Thread.sleep(POLL_INTERVAL_MS);
                }
            } catch (InterruptedException e) {
                // disconnected
            }
        }

        private void sendNewTags() {
            List<String> tags = readTags();
            if (tags.size() < tagsSent) {
                // the file was rewritten: read it again from its start
                tagsSent = 0;
            }
            if (tags.size() == tagsSent) {
                return;
            }
            synchronized (lineLock) {
                for (; tagsSent < tags.size() && !isInterrupted(); tagsSent++) {
                    receiveLine("EP: " + tags.get(tagsSent), true);
                }
                receiveLine("OK:", false);
            }
        }

        /**
         * The tag ids of the file, blank lines left out. A last line without its line end is
         * only taken once the file has stopped growing, so a line being written is not read
         * cut short.
         */
        private List<String> readTags() {
            List<String> tags = new ArrayList<>();
            if (!tagsFile.isFile()) {
                return tags;
            }
            String content;
            try {
                content = read(tagsFile);
            } catch (IOException e) {
                Log.w(TAG, "cannot read " + tagsFile, e);
                return tags;
            }
            String[] lines = content.split("\r?\n", -1);
            int count = lines.length;
            if (!content.endsWith("\n") && content.length() != lastLength) {
                count--;
            }
            lastLength = content.length();
            for (int i = 0; i < count; i++) {
                String tag = lines[i].trim();
                if (!StringHelper.isNullOrEmpty(tag)) {
                    tags.add(tag);
                }
            }
            return tags;
        }
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
