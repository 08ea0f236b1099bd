/*
 * Static dispatcher that sends a delivery point image synchronization to the REST implementation
 * when Utils.isRestWebservice is true, and otherwise to the SOAP implementation, which alone
 * receives the AsyncTaskManager; the private constructor prevents instances.
 */
package abs.ra.webservices;

import abs.ra.dao.RouteDTO;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservices.rest.SynchronizeDeliveryPointImagesRestProcess;
import abs.ra.webservices.soap.SynchronizeDeliveryPointImagesSoapProcess;

import android.content.Context;

public class SynchronizeDeliveryPointImagesProcess {
	
	private SynchronizeDeliveryPointImagesProcess() {};

	public static void callSynchronizeDeliveryPointImages(Context context, boolean bAfterUploadAll, RouteDTO routeDTO,
			AsyncTaskManager asyncTaskManager) {
		if (Utils.isRestWebservice())
			SynchronizeDeliveryPointImagesRestProcess.callSynchronizeDeliveryPointImages(context, bAfterUploadAll, routeDTO);
		else
			SynchronizeDeliveryPointImagesSoapProcess.callSynchronizeDeliveryPointImages(context, bAfterUploadAll, routeDTO, asyncTaskManager);
	}

}
