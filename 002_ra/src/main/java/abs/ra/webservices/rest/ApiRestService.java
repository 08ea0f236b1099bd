/*
 * Declares the Retrofit endpoints of the REST service: a GET connection test and four POSTs that
 * download all device data, synchronize delivery point images, mark routes as exported and upload
 * route data. Each path starts with the wsPath segment. Because of encoded = true, that segment is
 * inserted without URL-encoding, so a value containing slashes stays a multi-segment path.
 */
package abs.ra.webservices.rest;

import abs.ra.dao.rest.DeliveryPointImagesSynchronizeRequest;
import abs.ra.dao.rest.DeliveryPointImagesSynchronizeResponse;
import abs.ra.dao.rest.DownloadRequestDTO;
import abs.ra.dao.rest.MarkRoutesAsExportedRequestDTO;
import abs.ra.dao.rest.MobileDeviceRestDataDTO;
import abs.ra.dao.rest.UploadRequestDTO;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ApiRestService {

    /**
     * Replies as a plain String, which TestConnectionWs compares with the OK error code.
     */
    @GET("{wsPath}/v1/testConnection")
    Call<String> testConnection(@Path(value = "wsPath", encoded = true) String wsPath);

    @POST("{wsPath}/v1/downloadAllData")
    Call<MobileDeviceRestDataDTO> downloadAllData(@Path(value = "wsPath", encoded = true) String wsPath, @Body DownloadRequestDTO body);

    @POST("{wsPath}/v1/synchronizeDeliveryPointImages")
    Call<DeliveryPointImagesSynchronizeResponse> synchronizeDeliveryPointImages(@Path(value = "wsPath", encoded = true) String wsPath,
                                                                                @Body DeliveryPointImagesSynchronizeRequest body);

    @POST("{wsPath}/v1/markRoutesAsExportedToPDA")
    Call<String> markRoutesAsExportedToPDA(@Path(value = "wsPath", encoded = true) String wsPath, @Body MarkRoutesAsExportedRequestDTO body);

    @POST("{wsPath}/v1/uploadRouteData")
    Call<String> uploadRouteData(@Path(value = "wsPath", encoded = true) String wsPath, @Body UploadRequestDTO body);

}
