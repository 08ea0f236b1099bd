package abs.ra.dao;

/**
 * A Bluetooth device offered in the UHF reader spinner. The "None" entry has a null address.
 */
public class BlueToothDevice {

    private final String name;
    private final String address;

    public BlueToothDevice(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The spinner shows this text.
     */
    @Override
    public String toString() {
        return name;
    }
}
