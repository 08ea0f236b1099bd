package abs.ra.zxing;

import abs.ra.R;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Camera barcode scanner. The scan screens start it for a result; the first code read is handed
 * back with RESULT_OK in the "SCAN_RESULT" extra, and the screen closes. Back cancels it.
 */
public class ZXingScannerActivity extends Activity {

	/** Extra that holds the read code. */
	public static final String SCAN_RESULT = "SCAN_RESULT";

	/** Extra that holds the name of the barcode format that was read. */
	public static final String SCAN_RESULT_FORMAT = "SCAN_RESULT_FORMAT";

	/** Request code the scanner is started with. */
	public static final int REQUEST_CODE_SCAN = 0x0000c0de;

	private DecoratedBarcodeView barcodeView;

	/**
	 * Opens the scanner from the given screen, which gets the code in onActivityResult.
	 */
	public static void openZXingScannerActivity(Activity activity) {
		Intent intent = new Intent(activity, ZXingScannerActivity.class);
		activity.startActivityForResult(intent, REQUEST_CODE_SCAN);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zxing_scanner);

		// The camera preview keeps the screen on while it is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		barcodeView = (DecoratedBarcodeView) findViewById(R.id.sc_zxingBarcodeView);
		barcodeView.setStatusText(getResources().getString(R.string.sc_zxingStatus));
		barcodeView.decodeSingle(new BarcodeCallback() {
			@Override
			public void barcodeResult(BarcodeResult result) {
				returnResult(result);
			}
		});
	}

	/**
	 * Hands the read code back to the caller and closes the scanner.
	 */
	private void returnResult(BarcodeResult result) {
		if (result == null || result.getText() == null) {
			return;
		}
		Intent data = new Intent();
		data.putExtra(SCAN_RESULT, result.getText());
		if (result.getBarcodeFormat() != null) {
			data.putExtra(SCAN_RESULT_FORMAT, result.getBarcodeFormat().toString());
		}
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		barcodeView.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		barcodeView.pause();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCELED);
		super.onBackPressed();
	}

	/**
	 * The volume keys switch the torch, as the scanner view handles them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}
}
