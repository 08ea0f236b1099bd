package abs.ra.dao.rest;

import abs.ra.dao.DeliveryPointDTO;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.util.Utils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

/**
 * Answer of synchronizeDeliveryPointImages (REST and SOAP): an error code and the images the
 * device has to add (with image data) or update (without image data).
 */
public class DeliveryPointImagesSynchronizeResponse implements Serializable {

	@SerializedName("EC")
	private String errorCode;

	/**
	 * The images as the REST JSON carries them; getDeliveryPointImages turns them into
	 * DeliveryPointImageDTOs.
	 */
	@SerializedName("deliveryPointImageList")
	private List<SyncedImage> syncedImages;

	private transient List<DeliveryPointImageDTO> deliveryPointImages;

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Never null: an answer without images gives an empty list. The image data is Base64 in the
	 * answer and decoded here; an image without data stays without.
	 */
	public List<DeliveryPointImageDTO> getDeliveryPointImages() {
		if (deliveryPointImages == null) {
			deliveryPointImages = new ArrayList<>();
			if (syncedImages != null) {
				for (SyncedImage syncedImage : syncedImages) {
					DeliveryPointImageDTO dto = new DeliveryPointImageDTO();
					dto.setDeliveryPointImageId(syncedImage.deliveryPointImageId);
					dto.setDeliveryPoint(new DeliveryPointDTO(syncedImage.deliveryPointId));
					dto.setImageName(syncedImage.imageName);
					dto.setDescription(syncedImage.description);
					if (syncedImage.image != null && !syncedImage.image.isEmpty()) {
						dto.setImage(Utils.decodedeBase64(syncedImage.image));
					}
					deliveryPointImages.add(dto);
				}
			}
		}
		return deliveryPointImages;
	}

	/**
	 * Reads the answer node propName of the SOAP body: attribute EC and, when present, the child
	 * deliveryPointImageList.
	 */
	public static DeliveryPointImagesSynchronizeResponse getDTOFromSoap(SoapObject soapParent, String propName) {
		DeliveryPointImagesSynchronizeResponse response = new DeliveryPointImagesSynchronizeResponse();
		SoapObject soap = (SoapObject) soapParent.getProperty(propName);
		response.setErrorCode(Utils.safelyParseStringAttr(soap, "EC"));
		response.deliveryPointImages = soap.hasProperty("deliveryPointImageList")
				? DeliveryPointImageDTO.parseObjectList(soap, null) : new ArrayList<>();
		return response;
	}

	/**
	 * One image of the REST answer, with the same keys as DeliveryPointImageDTO.
	 */
	private static class SyncedImage implements Serializable {

		@SerializedName("DPI")
		private long deliveryPointImageId;

		@SerializedName("DP")
		private long deliveryPointId;

		@SerializedName("IN")
		private String imageName;

		@SerializedName("DE")
		private String description;

		@SerializedName("IM")
		private String image;
	}
}
