/*
 * Int codes 0 to 2 for the capture-GPS setting; the private constructor blocks instances.
 */
package abs.ra.util;

public class SystemSettingsValues {

    private SystemSettingsValues() {

    }

    public static final int SS_CAPTUREGPSLOCATION_NO = 0;
    public static final int SS_CAPTUREGPSLOCATION_YES = 1;
    public static final int SS_CAPTUREGPSLOCATION_YES_AUTOMATICALLY = 2;
}
