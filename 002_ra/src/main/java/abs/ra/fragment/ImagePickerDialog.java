/*
 * Offers the camera or the gallery as the source of a new image for LocationPicturesActivity. Each
 * button passes this dialog, as the listener, to PermissionsUtil.checkPermissionAndDoAction for
 * its permission. onRequestPermissionsResult hands the result back to PermissionsUtil for both the
 * camera and the storage request. onPermissionGranted then opens the image intent, with 1 for the
 * camera and 2 for the gallery. showProgressBar lets the host swap the choices for a loading view.
 * The dialog has no title and cannot be cancelled by back or an outside touch.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.util.PermissionsUtil;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.DialogFragment;

public class ImagePickerDialog extends DialogFragment implements PermissionsUtil.PermissionListener {

    private Button btnCamera;
    private Button btnGallery;
    private Button btnCancel;
    private LinearLayout layoutLoading;
    private LinearLayout layoutChooseOption;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Android requires window features to be requested before content is added, which is why
        // this is done here rather than in onCreateView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only the Cancel button closes the dialog, so a back press or an outside touch cannot
        // dismiss it while the host is working.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.WhiteSimpleTheme);
        View root = View.inflate(contextThemeWrapper, R.layout.dialog_image_picker, null);
        initComponents(root);
        initListeners();
        return root;
    }

    private void initComponents(View root) {
        layoutLoading = root.findViewById(R.id.layoutLoading);
        layoutChooseOption = root.findViewById(R.id.layoutChooseOption);
        btnCamera = root.findViewById(R.id.btnCamera);
        btnGallery = root.findViewById(R.id.btnGallery);
        btnCancel = root.findViewById(R.id.btnCancel);
    }

    private void initListeners() {
        btnCamera.setOnClickListener(view -> openCamera());
        btnGallery.setOnClickListener(view -> openGallery());
        btnCancel.setOnClickListener(view -> dismiss());
    }

    /**
     * This is called from outside; it relies on onCreateView having already assigned both layouts,
     * and it hides the buttons so no second choice can be made.
     */
    public void showProgressBar() {
        layoutLoading.setVisibility(View.VISIBLE);
        layoutChooseOption.setVisibility(View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The same result is checked against both permission kinds, with requestCode passed along
        // for PermissionsUtil to match against each.
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_CAMERA);
        PermissionsUtil.actionOnPermissionGranted(requestCode, grantResults, this, PermissionsUtil.REQUEST_STORAGE);
    }

    @Override
    public void onPermissionGranted(PermissionsUtil permission) {
        // The granted permission decides the intent code: 1 for camera, 2 for gallery. The host
        // must be a LocationPicturesActivity for the cast to hold.
        if (permission == PermissionsUtil.REQUEST_CAMERA) {
            ((LocationPicturesActivity) getActivity()).openImageIntent(1);
        } else if (permission == PermissionsUtil.REQUEST_STORAGE) {
            ((LocationPicturesActivity) getActivity()).openImageIntent(2);
        }
    }

    private void openCamera() {
        // The camera intent is opened only through onPermissionGranted, once the camera permission
        // is confirmed.
        PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_CAMERA);
    }

    private void openGallery() {
        PermissionsUtil.checkPermissionAndDoAction(this, PermissionsUtil.REQUEST_STORAGE);
    }
}
