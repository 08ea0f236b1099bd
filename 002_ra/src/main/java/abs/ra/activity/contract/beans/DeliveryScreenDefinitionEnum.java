/*
 * Defines the delivery screens, each with a numeric screen id and a localized description read
 * from app resources when the enum is first loaded. That load needs RouteAssistantApp.getContext()
 * to be available. The static lookup turns a stored screen id back into its description.
 */
package abs.ra.activity.contract.beans;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

public enum DeliveryScreenDefinitionEnum {

	/**
	 * Screen ids run from 1 to 6 in declaration order.
	 */
	SER(1,RouteAssistantApp.getContext().getResources().getString(R.string.txtSERDesc)),
	DEX(2,RouteAssistantApp.getContext().getResources().getString(R.string.txtDEXDesc)),
	STO(3,RouteAssistantApp.getContext().getResources().getString(R.string.txtSTODesc)),
	SAL(4,RouteAssistantApp.getContext().getResources().getString(R.string.txtSALDesc)),
	GARM(5,RouteAssistantApp.getContext().getResources().getString(R.string.txtGARMDesc)),
	SERV(6,RouteAssistantApp.getContext().getResources().getString(R.string.titleUniqueItemService));
	
	private String description;
	private long screenId;
	
	private DeliveryScreenDefinitionEnum(long screenId,String description){
		this.description = description;
		this.screenId = screenId;
	}

	public long getScreenId() {
		return screenId;
	}

	public String getDescription() {
		return description;
	}
	
	/**
	 * The long id is cast to int before matching; any id outside 1 to 6 gives "".
	 */
	public static String getDescription(long deliveryScreenId) {
		switch ((int)deliveryScreenId) {
		case 1:
			return SER.getDescription();
		case 2:
			return DEX.getDescription();
		case 3:
			return STO.getDescription();
		case 4:
			return SAL.getDescription();
		case 5:
			return GARM.getDescription();
		case 6:
			return SERV.getDescription();
		default:
			return "";
		}
	}

	
}
