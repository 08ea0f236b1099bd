/*
 * Asks the user for a description of an image and passes the text to whichever activity hosts the
 * dialog. With PARAM_EDIT_MODE set, the host is taken to be a DisplayImageActivity: the field is
 * prefilled with the current image's description, and OK sends the text to updateDescription.
 * Otherwise OK sends the text to LocationPicturesActivity.addImageAfterCompression. The dialog
 * cannot be closed with back or an outside touch, so only its two buttons end it.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.activity.locationpicture.DisplayImageActivity;
import abs.ra.activity.locationpicture.LocationPicturesActivity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Objects;

public class ImageDescriptionDialog extends DialogFragment {

    public final static String PARAM_EDIT_MODE = "EDIT_MODE";
    /**
     * This is false when no arguments are supplied, so the dialog then acts as the add-description
     * step.
     */
    private boolean editMode;
    private TextView txtAddDescription;
    private Button btnOk;
    private Button btnCancel;
    private EditText etDescription;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            editMode = args.getBoolean(PARAM_EDIT_MODE);
        }
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.color.contentBackColor);
        // Both calls are needed: setCancelable blocks back-press dismissal and the dialog flag
        // blocks outside touches, so the host always gets a button result.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(Objects.requireNonNull(getActivity()).getString(R.string.titleImageDescription));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context contextThemeWrapper = new ContextThemeWrapper(Objects.requireNonNull(getActivity()).getApplicationContext(), R.style.WhiteSimpleTheme);
        View root = View.inflate(contextThemeWrapper, R.layout.dialog_image_description, null);
        initViewsAndData(root);
        initListeners();
        return root;
    }

    private void initListeners() {
        btnOk.setOnClickListener(view -> actionOk());
        btnCancel.setOnClickListener(view -> actionCancel());
    }

    private void actionOk() {
        // The text goes to the host by its type; under any other host, OK only dismisses.
        if (getActivity() instanceof LocationPicturesActivity) {
            ((LocationPicturesActivity) getActivity()).addImageAfterCompression(etDescription.getText().toString());
        } else if (getActivity() instanceof DisplayImageActivity) {
            ((DisplayImageActivity) getActivity()).updateDescription(etDescription.getText().toString());
        }
        dismiss();
    }

    private void actionCancel() {
        if (getActivity() instanceof LocationPicturesActivity) {
            ((LocationPicturesActivity) getActivity()).addImageAfterCompression("");
        }
        dismiss();
    }

    private void initViewsAndData(View root) {
        txtAddDescription = root.findViewById(R.id.txtAddDescription);
        btnOk = root.findViewById(R.id.btnOk);
        btnCancel = root.findViewById(R.id.btnCancel);
        etDescription = root.findViewById(R.id.etDescription);
        initData();
    }

    private void initData() {
        //set up fields for edit image
        if (editMode) {
            // Edit mode requires the host to be a DisplayImageActivity, because this cast reads
            // its current delivery point image's description.
            etDescription.setText(((DisplayImageActivity) Objects.requireNonNull(getActivity())).getCurrentDeliveryPointImage().getDescription());
            // In edit mode the heading text is switched to the image-description title string.
            txtAddDescription.setText(R.string.titleImageDescription);
        }
    }
}
