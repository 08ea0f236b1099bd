/*
 * Button subclass that carries the data for one stop-action tile. It holds an action code from the
 * BTN_ constants, a status of ENABLED or DISABLED, and the image, title and corner decorations.
 * The constructor and setters only store these references; this class neither draws them nor adds
 * them to a layout.
 */
package abs.ra.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Button;
import android.widget.TextView;

public class StopActionsButton extends Button {

	/**
	 * Action codes run from 1 to 22, each distinct, and identify which stop action the button
	 * starts.
	 */
	public static final int BTN_MESG = 1;
	public static final int BTN_INFO = 2;
	public static final int BTN_BSN_HOURS = 3;
	public static final int BTN_CONTACTS = 4;
	public static final int BTN_ADJUST = 5;
	public static final int BTN_SETTLE = 6;
	public static final int BTN_FINANCIAL_DETAILS = 7;
	public static final int BTN_SURVEY = 8;
	public static final int BTN_PROOF_OF_VISIT = 9;
	public static final int BTN_UNLOAD = 10;
	public static final int BTN_WEARERS = 11;
	public static final int BTN_SCAN_ACTIONS = 12;
	public static final int BTN_SCAN_CONTAINERS = 13;
	public static final int BTN_SIGN = 14;
	public static final int BTN_CAPTURE_GPS = 15;
	public static final int BTN_DELIVERY_PICKUP = 16;
	public static final int BTN_RETURN_ITEMS = 17;
	public static final int BTN_SOILCOUNT_ENTRY = 18;
	public static final int BTN_ADDITIONAL_PRODUCTS = 19;
	public static final int BTN_CONTRACT_PRODUCTS = 20;
	public static final int BTN_LOCATION_PICTURES = 21;
	public static final int BTN_UNIQUE_ITEM_SERVICE = 22;
	
	/**
	 * Possible values for status.
	 */
	public static final int ENABLED = 1;
	public static final int DISABLED = 2;
	/**
	 * 255 is the largest Drawable alpha, meaning fully opaque.
	 */
	public static final int REGULAR_ALPHA = 255;
	public static final int OPACITY_FACTOR = 70;
	
	private int code;
	private Drawable buttonImage;
	private TextView title;
	private Drawable buttonUpperLeft;
	private TextView textUpperRight;
	private int status;

	/**
	 * Every argument is stored as given; status is not checked against ENABLED or DISABLED.
	 */
	public StopActionsButton(Context context, Drawable buttonImage,
			TextView title, Drawable buttonUpperLeft,
			TextView textUpperRight, int code, int status) {
		super(context);

		this.buttonImage = buttonImage;
		this.title = title;
		this.buttonUpperLeft = buttonUpperLeft;
		this.textUpperRight = textUpperRight;
		this.code = code;
		this.status = status;

	}

	public Drawable getButtonImage() {
		return buttonImage;
	}

	public void setButtonImage(Drawable buttonImage) {
		this.buttonImage = buttonImage;
	}

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

	public Drawable getButtonUpperLeft() {
		return buttonUpperLeft;
	}

	public void setButtonUpperLeft(Drawable buttonUpperLeft) {
		this.buttonUpperLeft = buttonUpperLeft;
	}

	public TextView getTextUpperRight() {
		return textUpperRight;
	}

	public void setTextUpperRight(TextView textUpperRight) {
		this.textUpperRight = textUpperRight;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}
