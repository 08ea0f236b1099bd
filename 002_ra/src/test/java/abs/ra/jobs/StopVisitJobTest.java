/*
 * Drives the on-site visit actions of a stop through their screens under Robolectric and checks
 * what each one saves. The actions covered are the survey, proof of visit typed or scanned, the
 * signature pad and container unloading. Each test arrives at a stop, taps one action tile and
 * works the screen it opens. It then reads back the saved transaction of that action's type, or
 * the stop data for the survey.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.ProofOfVisitActivity;
import abs.ra.activity.SignActivity;
import abs.ra.activity.StopActionsActivity;
import abs.ra.activity.StopActionsButton;
import abs.ra.activity.UnloadActivity;
import abs.ra.db.DatabaseHelper;
import abs.ra.zxing.ZXingScannerActivity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.gesture.GestureOverlayView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The visit itself: survey, proof of visit, signature and unloading containers. */
@RunWith(RobolectricTestRunner.class)
public class StopVisitJobTest extends StopActionsSupport {

    @Test
    public void surveyIsRecordedAsRefusedAndItsTileDisabled() throws Exception {
        // A null download change arrives at stop 6001 with the data as downloaded.
        StopActionsActivity actions = arriveAt(6001, null);
        tap(actions, StopActionsButton.BTN_SURVEY);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(actions.getString(R.string.surveymsg1)));
        // The survey is stored as 2 on the current stop's data, and the test's name reads this as
        // refused.
        assertEquals(2, DatabaseHelper.getInstance().getStopDataDbMgr().getStopData(RouteAssistantApp.getCurrentStopID()).getSatisfactionSurvey());
        assertEquals(StopActionsButton.DISABLED, tile(actions, StopActionsButton.BTN_SURVEY).getStatus());
    }

    private ProofOfVisitActivity proofOfVisit() throws Exception {
        StopActionsActivity actions = arriveAt(6003, null);
        tap(actions, StopActionsButton.BTN_PROOF_OF_VISIT);
        return next(actions, ProofOfVisitActivity.class);
    }

    @Test
    public void typedProofOfVisitBarcodeIsSaved() throws Exception {
        ProofOfVisitActivity proof = proofOfVisit();
        EditText barcode = proof.findViewById(R.id.editBarcodeProof);
        barcode.setText("POV6002");
        barcode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("POV6002", saved(206).get(0).getString1());
    }

    @Test
    public void scannedProofOfVisitBarcodeIsSavedAfterAWrongOneIsRefused() throws Exception {
        ProofOfVisitActivity proof = proofOfVisit();
        // Both the camera feature and the permission are granted first, so the scan button starts
        // the scanner activity for a result.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        proof.findViewById(R.id.btnScanBarcode).performClick();
        Intent scan = shadowOf(proof).getNextStartedActivityForResult().intent;
        assertEquals(ZXingScannerActivity.class.getName(), scan.getComponent().getClassName());
        // POV0000 is not accepted: a dialog comes up, tapping its btnY closes it, and nothing is
        // saved under 206.
        shadowOf(proof).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ZXingScannerActivity.SCAN_RESULT, "POV0000"));
        dialogView(proof).findViewById(R.id.btnY).performClick();
        assertTrue(saved(206).isEmpty());

        proof.findViewById(R.id.btnScanBarcode).performClick();
        scan = shadowOf(proof).getNextStartedActivityForResult().intent;
        // A second scan returning POV6002, the same code the typed test uses, is saved as a proof
        // of visit.
        shadowOf(proof).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ZXingScannerActivity.SCAN_RESULT, "POV6002"));
        assertEquals("POV6002", saved(206).get(0).getString1());
    }

    @Test
    public void signatureIsSavedAsATransaction() throws Exception {
        // SETTLEMENTACTIVE is switched off for this stop before the sign tile is tapped.
        StopActionsActivity actions = arriveAt(6001, download -> config(download, "SETTLEMENTACTIVE", "false"));
        tap(actions, StopActionsButton.BTN_SIGN);
        SignActivity sign = next(actions, SignActivity.class);
        ((EditText) sign.findViewById(R.id.editSignedBy)).setText("Ann Signer");
        GestureOverlayView pad = sign.findViewById(R.id.signActivitySignaturePad);
        long time = SystemClock.uptimeMillis();
        // One stroke is drawn from (10,10), moving in steps of 10 with y = 10 + x/4, so it ends at
        // x = 200, y = 60, where ACTION_UP lifts it.
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int x = 20; x <= 200; x += 10) {
            pad.dispatchTouchEvent(MotionEvent.obtain(time, time + x, MotionEvent.ACTION_MOVE, x, 10 + x / 4f, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(time, time + 210, MotionEvent.ACTION_UP, 200, 60, 0));
        // The stroke is drawn before OK is pressed, and the saved 207 transaction carries the
        // typed signer name.
        sign.findViewById(R.id.btnSignOk).performClick();

        assertEquals("Ann Signer", saved(207).get(0).getString1());
    }

    private UnloadActivity unload() throws Exception {
        StopActionsActivity actions = arriveAt(6001, null);
        tap(actions, StopActionsButton.BTN_UNLOAD);
        return next(actions, UnloadActivity.class);
    }

    /** Scans a container code on the unload screen and waits for the screen to handle it. */
    private static void scan(UnloadActivity unload, String idCode) {
        EditText code = unload.findViewById(R.id.sc_etUnloadIDCode);
        code.setText(idCode);
        // DONE sends the code to the unload screen, and the last-scanned label shows it once the
        // screen has handled it.
        code.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView last = unload.findViewById(R.id.sc_txtUnloadLastScanned);
        // waitFor blocks until that label matches, so callers can read saved transactions straight
        // after scan returns.
        waitFor(() -> idCode.equals(last.getText().toString()));
    }

    @Test
    public void unloadedContainerIsSavedForTheStop() throws Exception {
        UnloadActivity unload = unload();
        scan(unload, "C0001");
        assertEquals("C0001", saved(212).get(0).getString1());
        // C0001 is a known container and is saved with 4201 as its second long.
        assertEquals(4201L, (long) saved(212).get(0).getLong2());
    }

    @Test
    public void unknownContainerIsUnloadedAsUnscheduledOnceAccepted() throws Exception {
        UnloadActivity unload = unload();
        scan(unload, "C0002");
        // C0002 is unknown, so nothing is saved until the dialog is accepted; it is then saved
        // with 0 as its second long.
        assertTrue(saved(212).isEmpty());
        dialogView(unload).findViewById(R.id.btnY).performClick();
        assertEquals("C0002", saved(212).get(0).getString1());
        assertEquals(0L, (long) saved(212).get(0).getLong2());
    }
}
