package abs.ra.activity.contract.beans;

/**
 * Quantity of one delivery day of a contract product: the value the day had when the screen
 * opened and the value entered now. A checkbox day holds 1 (checked) or 0.
 */
public class DeliveryDayData {

	private int originalValue;
	private int newValue;

	/**
	 * A day without a starting value: the original value is 0.
	 */
	public DeliveryDayData(int newValue) {
		this(0, newValue);
	}

	public DeliveryDayData(int originalValue, int newValue) {
		this.originalValue = originalValue;
		this.newValue = newValue;
	}

	public int getOriginalValue() {
		return originalValue;
	}

	public int getNewValue() {
		return newValue;
	}

	public void setNewValue(int newValue) {
		this.newValue = newValue;
	}

	/**
	 * Sets the starting and the entered value together.
	 */
	public void setValues(int originalValue, int newValue) {
		this.originalValue = originalValue;
		this.newValue = newValue;
	}
}
