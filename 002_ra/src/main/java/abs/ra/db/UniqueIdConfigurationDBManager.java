package abs.ra.db;

import abs.ra.RaLog;
import abs.ra.dao.RaBaseDaoImpl;
import abs.ra.dao.UniqueIdConfigurationDTO;
import abs.ra.util.Utils;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UniqueIdConfigurationDBManager extends RaBaseDaoImpl<UniqueIdConfigurationDTO, Long> {

	public UniqueIdConfigurationDBManager(
			Class<UniqueIdConfigurationDTO> dataClass) throws SQLException {
		super(dataClass);
	}

	public UniqueIdConfigurationDBManager(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, UniqueIdConfigurationDTO.class);
	}	

	/**
	 * method that returns all configuration which can be used for containers
	 * @return list of UniqIdConfigurationDTO
	 */
	public List<UniqueIdConfigurationDTO> getAllConfigurationsForContainers()
	{
		List<UniqueIdConfigurationDTO> list = new ArrayList<UniqueIdConfigurationDTO>();

		try {
			// packageType 3 selects the configurations used for containers. On failure the empty
			// list is returned.
			list = this.queryBuilder().where().eq("packageType", 
					 3).query();
		} catch (Exception e) {

			RaLog.e(TransactionDBManager.class.getName(), "", e);
		}
		return list;
	}
	
	/**	 
	 * @param uniqueIdCode
	 * @return true if uniqueIdCode matches a configuration DTO
	 */
	public boolean isContainerInRange(String uniqueIdCode)
	{
		List <UniqueIdConfigurationDTO> list = getAllConfigurationsForContainers();

		for (UniqueIdConfigurationDTO uidconfDTO : list) {
			// The length check and doesMatchConfiguration both use the trimmed code, so
			// surrounding spaces are ignored.
			if(uidconfDTO.getLength()== uniqueIdCode.trim().length() 
					&& doesMatchConfiguration(uidconfDTO, uniqueIdCode.trim()))
				return true;			
		}
		return false;
	}
	
	/**
	 * method that verifies if uniqueIdCode can be used in configuration passed as parameter
	 * @param idConfDto
	 * @param uniqueIdCode
	 * @return true if uniqueIdCode matches 
	 */
	public boolean doesMatchConfiguration (UniqueIdConfigurationDTO idConfDto, String uniqueIdCode){
		boolean result = false;
	
		if(idConfDto != null && uniqueIdCode != null){
			// Unknown formats and null arguments leave the result false.
			switch (idConfDto.getIdcodeformat()) {
				case 1: // digits only, compared as text
					// The text comparison orders like numbers only because the lengths are equal.
					// For example, range "0100".."0999" accepts "0500" and rejects "1000".
					if(idConfDto.getLength() == uniqueIdCode.length()
							&& idConfDto.getMinRange().compareTo(uniqueIdCode) <=0
							&&	idConfDto.getMaxRange().compareTo(uniqueIdCode) >=0){
						if(Utils.containsJustDigits(uniqueIdCode))
							result = true;
					}
					break;
	
				case 3: // compared as text
					if(idConfDto.getLength() == uniqueIdCode.length())
					{
						if (idConfDto.getMinRange().compareTo(uniqueIdCode) <= 0 && idConfDto.getMaxRange().compareTo(uniqueIdCode) >= 0)
						{
							result = true;
						}
					}
					break;
	
				case 2: // hexadecimal
					if(Utils.isHexaNumeric(uniqueIdCode)){
						if(idConfDto.getLength() == uniqueIdCode.length())
						{
							try {
								// The hex values are parsed numerically, so letter case does not
								// matter: "0a" equals "0A". A value beyond the long range throws
								// NumberFormatException and falls back to the text comparison
								// below.
								long hexaMinRange = Long.valueOf(idConfDto.getMinRange(), 16);
								long hexaMaxRange = Long.valueOf(idConfDto.getMaxRange(), 16);
								long hexaCodeScanned = Long.valueOf(uniqueIdCode, 16);
	
								if(hexaMinRange<= hexaCodeScanned && hexaCodeScanned <=hexaMaxRange)
									result = true;
							}catch (NumberFormatException nfe) {		
								/*if the values can't be parsed as a long, compare them as text*/
								try {
									// This fallback comparison is case-sensitive, unlike the
									// numeric path.
									if (idConfDto.getMinRange().compareTo(uniqueIdCode) <= 0 && idConfDto.getMaxRange().compareTo(uniqueIdCode) >= 0)
										result = true;
								}catch (Exception e) {
									RaLog.e("",e);
								}
							}
							catch (Exception e) {
								RaLog.e("",e);
							}
						}
					}
					break;

				case 4: // compared as text
					if(idConfDto.getLength() == uniqueIdCode.length()
							&& idConfDto.getMinRange().compareTo(uniqueIdCode) <= 0
							&& idConfDto.getMaxRange().compareTo(uniqueIdCode) >= 0)
						result = true;
					break;
				default:
					break;
			}
		}
		return result;
	}
}
