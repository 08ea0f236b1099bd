package abs.ra.reading.exceptions;

/**
 * Thrown when the RFID reader could not be reached or the link to it did not come up.
 */
public class DeviceNotConnectedException extends Exception {

    public DeviceNotConnectedException() {
        super("RFID reader not connected");
    }
}
