/*
 * Maps each error code string the server can return to the string resource shown to the user.
 * Callers compare getErrorCode with the code in a response, as in the CODE_OK check on a
 * synchronize response.
 */
package abs.ra.webservices.soap;

import abs.ra.R;

public enum ErrorCodesEnum {


    /**
     * CODE_OK has no message, so it uses -1 instead of a resource id.
     */
    CODE_OK("OK", -1),

    /**
     * Several codes share a message. GENERIC_ERROR and CODE_UNEXPECTED both map to
     * CODE_UNEXPECTED, CODE_APP_VERSION_TOO_OLD reuses the server version message, and
     * CODE_LOGIN_REMOTE_EXCEPTION reuses the service unavailable one.
     */
    GENERIC_ERROR("-999", R.string.CODE_UNEXPECTED),
    CODE_APP_VERSION_TOO_OLD("998", R.string.CODE_INCORRECT_SERVER_VERSION),
    CODE_UNEXPECTED("999", R.string.CODE_UNEXPECTED),
    CODE_SERVICE_UNAVAILABLE("1000", R.string.CODE_SERVICE_UNAVAILABLE),
    CODE_INCORRECT_SERVER_VERSION("ERR_SRV_VERSION", R.string.CODE_INCORRECT_SERVER_VERSION),
    CODE_LOGIN_EMPTY_USER("ERR_LOGIN_001", R.string.CODE_LOGIN_EMPTY_USER),
    CODE_INVALIDPLANT("ERR_LOGIN_002", R.string.CODE_INVALIDPLANT),
    CODE_PDACODENOTFOUND("ERR_LOGIN_003", R.string.CODE_PDACODENOTFOUND),
    CODE_PDANOTSETUP("ERR_LOGIN_004", R.string.CODE_PDANOTSETUP),
    CODE_LOGIN_INVALID_SYS_USER("ERR_LOGIN_006", R.string.CODE_LOGIN_INVALID_SYS_USER),
    CODE_LOGIN_LOCKEDOUT_EXCEPTION("ERR_LOGIN_008", R.string.CODE_LOGIN_LOCKEDOUT_EXCEPTION),
    CODE_LOGIN_REMOTE_EXCEPTION("ERR_LOGIN_010", R.string.CODE_SERVICE_UNAVAILABLE),
    CODE_RAANDROID_NOTLICENSED("ERR_LOGIN_011", R.string.CODE_RAANDROID_NOTLICENSED),
    CODE_LOGIN_INACTIVE_SYS_USER("ERR_LOGIN_012", R.string.CODE_LOGIN_INACTIVE_SYS_USER),
    CODE_ROUTE_STATUS_NODATAFOUND("ERR_ROUTE_002", R.string.CODE_ROUTE_STATUS_NODATAFOUND);

    private int errorValue;
    private String errorCode;

    ErrorCodesEnum(String errorCode, int errorValue) {
        this.errorCode = errorCode;
        this.errorValue = errorValue;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getErrorValue() {
        return errorValue;
    }
}
