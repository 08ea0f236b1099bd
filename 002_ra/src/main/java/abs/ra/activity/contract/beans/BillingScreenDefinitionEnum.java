/*
 * Defines the billing screens, each with a numeric screen id, a billing method group from 1 to 4
 * and a localized description. The descriptions are resolved from app resources when the enum is
 * first loaded, so RouteAssistantApp.getContext() must already return a context by then, and later
 * locale changes are not picked up. The static lookup maps a stored screen id to display text,
 * adding an inventory billing type label for two of the screens.
 */
package abs.ra.activity.contract.beans;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

public enum BillingScreenDefinitionEnum {
	
	/**
	 * Arguments are screen id, billing method group and description; several screens share a
	 * group, e.g. ids 1, 2, 3, 10 and 11 all use group 1.
	 */
	BM1F(1,1,RouteAssistantApp.getContext().getResources().getString(R.string.txtBMFDesc)),
	BM1M(2,1,RouteAssistantApp.getContext().getResources().getString(R.string.txtBMMDesc)),
	BM1G(3,1,RouteAssistantApp.getContext().getResources().getString(R.string.txtBMGDesc)),
	BM2R(4,2,RouteAssistantApp.getContext().getResources().getString(R.string.txtBM2RDesc)),
	BM3R(5,3,RouteAssistantApp.getContext().getResources().getString(R.string.txtBM3RDesc)),
	BM3RW(6,3,RouteAssistantApp.getContext().getResources().getString(R.string.txtBM3RWDesc)),
	BM3W(7,3,RouteAssistantApp.getContext().getResources().getString(R.string.txtWash)),
	SAL(8,4,RouteAssistantApp.getContext().getResources().getString(R.string.txtSALDesc)),
	BM4W(9,4,RouteAssistantApp.getContext().getResources().getString(R.string.txtWash)),
	BM1D(10,1,RouteAssistantApp.getContext().getResources().getString(R.string.txtBMDDesc)),
	BM1S(11,1,RouteAssistantApp.getContext().getResources().getString(R.string.titleUniqueItemService));
	
	private String description;
	private long screenId;
	private int billingMethod;
	
	/**
	 * Parameter order differs from the field order: screen id first, then billing method, then
	 * description.
	 */
	private BillingScreenDefinitionEnum(long screenId, int billingMethod,String description){
		this.description = description;
		this.screenId = screenId;
		this.billingMethod = billingMethod;
	}

	public long getScreenId() {
		return screenId;
	}	
	
	public int getBillingMethod() {
		return billingMethod;
	}
	
	/**
	 * Private, so outside code can only reach descriptions through the static lookup that takes a
	 * screen id.
	 */
	private String getDescription() {
		return description;
	}
	
	/**
	 * The switch repeats the screen ids given to the constants, so a new constant needs a matching
	 * case here. The long id is cast to int before matching, and an unknown id gives "".
	 */
	public static String getDescription(long billingScreenId, int inventoryBillingType) {
		switch ((int)billingScreenId) {
		case 1:
			return BM1F.getDescription();
		case 2:
			return BM1M.getDescription();
		case 3:
			return BM1G.getDescription();
		case 4:
			return BM2R.getDescription();
		// Screens 5 and 6 append a space and the inventory billing type label, e.g. id 5 with type
		// 1 gives the BM3R text, a space, then the real quantity text; an unknown type leaves a
		// trailing space.
		case 5:
			return BM3R.getDescription() + " " + getInventoryBillingType(inventoryBillingType);
		case 6:
			return BM3RW.getDescription() + " " + getInventoryBillingType(inventoryBillingType);
		case 7:
			return BM3W.getDescription();
		case 8:
			return SAL.getDescription();
		case 9:
			return BM4W.getDescription();
		case 10:
			return BM1D.getDescription();
		case 11:
			return BM1S.getDescription();
		default:
			break;
		}
			
		return "";	
	}
	
	/**
	 * Maps inventory billing types 0 to 4 to localized labels, looked up on every call, and
	 * returns "" for any other value.
	 */
	public static String getInventoryBillingType(int inventoryBillingType) {				
		switch (inventoryBillingType) {									
		case 0:
			return RouteAssistantApp.getContext().getResources().getString(R.string.wearerProdCircInv);
		case 1:
			return RouteAssistantApp.getContext().getResources().getString(R.string.txtRealQty);
		case 2:
			return RouteAssistantApp.getContext().getResources().getString(R.string.messageMaxInv);
		case 3:
			return RouteAssistantApp.getContext().getResources().getString(R.string.txtOnSite);
		case 4:
			return RouteAssistantApp.getContext().getResources().getString(R.string.txtNotReturnedItems);
		default:
			return "";
		}
		
	}

	

}
