package abs.ra.dao.rest;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Shared header for every request DTO: app version, device code, user, password and plant code.
 * Subclasses add their own keyed fields next to these, so their keys must not reuse AV, MC, MU, PW
 * or PC.
 */
public class RAGeneralRequestDTO implements Serializable {

	@SerializedName("AV")
	private String appVersion;

	@SerializedName("MC")
	private String mobileDeviceCode;

	@SerializedName("MU")
	private String mobileUser;

	/**
	 * The password is held and serialized as plain text under "PW", and it also goes through Java
	 * serialization because the class is Serializable.
	 */
	@SerializedName("PW")
	private String password;

	@SerializedName("PC")
	private String plantCode;

	/**
	 * @return the appVersion
	 */
	public String getAppVersion() {
		return appVersion;
	}

	/**
	 * @param appVersion
	 *            the appVersion to set
	 */
	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * @return the mobileUser
	 */
	public String getMobileUser() {
		return mobileUser;
	}

	/**
	 * @param mobileUser
	 *            the mobileUser to set
	 */
	public void setMobileUser(String mobileUser) {
		this.mobileUser = mobileUser;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @param password
	 *            the password to set
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * @return the plantCode
	 */
	public String getPlantCode() {
		return plantCode;
	}

	/**
	 * @param plantCode
	 *            the plantCode to set
	 */
	public void setPlantCode(String plantCode) {
		this.plantCode = plantCode;
	}

	/**
	 * @return the mobileDeviceCode
	 */
	public String getMobileDeviceCode() {
		return mobileDeviceCode;
	}

	/**
	 * @param mobileDeviceCode
	 *            the mobileDeviceCode to set
	 */
	public void setMobileDeviceCode(String mobileDeviceCode) {
		this.mobileDeviceCode = mobileDeviceCode;
	}	

}
