package abs.ra.dao.rest;

import abs.ra.dao.TransactionDTO;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Request body of uploadRouteData: the shared header plus the transactions to upload, each with
 * its links copied into its *Temp id fields.
 */
public class UploadRequestDTO extends RAGeneralRequestDTO {

	@SerializedName("TL")
	private List<TransactionDTO> transList;

	public List<TransactionDTO> getTransList() {
		return transList;
	}

	public void setTransList(List<TransactionDTO> transList) {
		this.transList = transList;
	}

}
