package abs.ra.dao.rest;

/**
 * Request body of downloadAllData: only the shared header (app version, device and plant code,
 * user and password) is sent.
 */
public class DownloadRequestDTO extends RAGeneralRequestDTO {

}
