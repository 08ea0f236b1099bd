package abs.ra.activity.contract.beans;

import abs.ra.R;
import abs.ra.RouteAssistantApp;

/**
 * Return schedules a delivered product can have. The ids are 1-based and stored as they are
 * (customer product return schedule, transaction long15); the screens select the spinner position
 * id - 1, so the constants stay in id order. Descriptions are read once, when the enum loads.
 */
public enum ReturnSchedulesEnum {

	NEXT_DELIVERY(1, RouteAssistantApp.getContext().getResources().getString(R.string.sc_returnScheduleNextDelivery)),
	SECOND_DELIVERY(2, RouteAssistantApp.getContext().getResources().getString(R.string.sc_returnScheduleSecondDelivery)),
	THIRD_DELIVERY(3, RouteAssistantApp.getContext().getResources().getString(R.string.sc_returnScheduleThirdDelivery)),
	FOURTH_DELIVERY(4, RouteAssistantApp.getContext().getResources().getString(R.string.sc_returnScheduleFourthDelivery));

	private long returnScheduleID;
	private String description;

	private ReturnSchedulesEnum(long returnScheduleID, String description) {
		this.returnScheduleID = returnScheduleID;
		this.description = description;
	}

	public long getReturnScheduleID() {
		return returnScheduleID;
	}

	/**
	 * The spinners show this text.
	 */
	@Override
	public String toString() {
		return description;
	}
}
