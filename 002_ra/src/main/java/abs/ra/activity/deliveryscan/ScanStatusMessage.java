package abs.ra.activity.deliveryscan;

import abs.ra.R;

/**
 * Scan Status Message Enum
 *
 */
public enum ScanStatusMessage {
    
    MESSAGE_NOT_FOUND(R.string.msgNotFound, R.drawable.tv_rounded_corners_nf, R.drawable.ic_cancel),
    /**
     * Its message string takes a time argument, which showScanMessage fills from the existing
     * transaction; the other messages are set without arguments.
     */
    MESSAGE_ALREADY_SCANNED(R.string.msgAlreadyScannedWithTime, R.drawable.tv_rounded_corners_as, R.drawable.ic_hourglass),
    /**
     * Shares the already-scanned background but uses a different icon.
     */
    MESSAGE_UNEXPECTED(R.string.msgUnexpected, R.drawable.tv_rounded_corners_as, R.drawable.ic_warning),
    MESSAGE_OK(R.string.msgOkay, R.drawable.tv_rounded_corners_okay, R.drawable.ic_checkedblue),
    /**
     * Used by refreshProgress after everything has been scanned, not as a result of a single scan.
     */
    MESSAGE_ALL_SCANNED(R.string.msgComplete, R.drawable.tv_rounded_corners_okay, R.drawable.ic_checked);
    
    private int messageResourceID;
    private int messageBackgroundID;
    private int circleImageResourceID;

    /**
     * Creates {@link ScanStatusMessage} with specified parameters.
     * 
     * @param messageResourceID resource ID of the message String
     * @param messageBackgroundID resource ID of the background of the message
     * @param circleImageResourceID resource ID of the image
     */
    ScanStatusMessage(int messageResourceID, int messageBackgroundID, int circleImageResourceID) {
        this.messageResourceID = messageResourceID;
        this.messageBackgroundID = messageBackgroundID;
        this.circleImageResourceID = circleImageResourceID;
    }

    /**
     * @return int Resource ID of the Message String
     */
    public int getMessageResourceID() {
        return messageResourceID;
    }

    /**
     * @return int Resource ID of the background of the Message
     */
    public int getMessageBackgroundID() {
        return messageBackgroundID;
    }

    /**
     * @return int Resource ID of the Image
     */
    public int getCircleImageResourceID() {
        return circleImageResourceID;
    }
}
