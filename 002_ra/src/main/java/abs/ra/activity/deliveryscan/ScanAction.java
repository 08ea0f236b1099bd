package abs.ra.activity.deliveryscan;

/**
 * The scan options offered for a stop. StopActionsActivity picks one and hands it to
 * SelectScanActionActivity as the serializable "scanActions" extra; only ALL_OPTIONS shows the
 * wearer scans (flag, replace, returns, damage) beside soil and delivery.
 */
public enum ScanAction {

	ALL_OPTIONS,
	SOIL_SCAN_ONLY,
	DELIVERY_SCAN_ONLY,
	SOIL_AND_DELIVERY_SCAN,
	NO_SCAN_OPTION
}
