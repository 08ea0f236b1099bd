package abs.ra.webservice;

/**
 * Interface containing the basic definitions for the invocation of the SOAP
 * web services.
 */
public interface IWebServiceBasic {

	/** SOAP namespace */
	String WS_NAMESPACE = "http://absws4mobile.webservices.absgroup/";
	/** Test Connection Timeout - 10 sec */
	public int WS_TIMEOUT_TEST = 10000;
	/** Services Timeout - 45 min */
	public int WS_TIMEOUT = 45 * 60000;
	/** Test Connection to the webservice */
	String WS_TEST_CONNECTION = "testConnection";
	/** Download all data WsMethod */
	String WS_DOWNLOAD_ROUTE_DATA = "downloadAllData";
	/** Upload all data WsMethod */
	String WS_UPLOAD_ROUTE_DATA = "uploadRouteData";
	/** Set routes as exported WsMethod */
	String WS_MARK_ROUTE_AS_EXPORTED = "markRoutesAsExportedToPDA";

	/**
	 * Method name used for the delivery point image sync call.
	 */
	String WS_SYNCHRONIZE_DELIVERY_POINT_IMAGES = "synchronizeDeliveryPointImages";

}
