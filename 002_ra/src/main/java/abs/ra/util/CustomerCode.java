package abs.ra.util;

/**
 * Laundry (customer installation) codes that switch on customer-specific behaviour. Each code is
 * compared with the LAUNDRYCODE configuration value returned by RouteAssistantApp.getLaundryCode().
 */
public enum CustomerCode {
    AMM("AMM"),
    AUS("AUS"),
    BDE("BDE"),
    CUS("CUS"),
    DFD("DFD");

    private final String code;

    CustomerCode(String code) {
        this.code = code;
    }

    /**
     * The value the LAUNDRYCODE configuration property holds for this customer.
     */
    public String getCode() {
        return code;
    }
}
