/*
 * Shows a dialog of radio buttons for choosing which stops to list: outstanding, undeliverable,
 * delivered or all. The starting filter is read from the arguments in onCreateDialog, which the
 * fragment runs before onCreateView, so setCheckedFilter can pre-check the matching button. Every
 * later radio change rewrites selectedFilter. OK may save that code as the global
 * "RouteStopFilter" value, then hands it to the hosting StopsActivity and dismisses. Cancel
 * dismisses without reporting anything.
 */
package abs.ra.fragment;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopsActivity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class FilterStopsDialog extends DialogFragment {
    /**
     * These codes (1 to 4) are what setSelectedFilter writes, what the host activity receives and
     * what may be saved as the default; setCheckedFilter shows any other value as all stops.
     */
    public final static int OUTSTANDING_STOPS = 1;
    public final static int UNDELIVERABLE_STOPS = 2;
    public final static int DELIVERED_STOPS = 3;
    public final static int ALL_STOPS = 4;
    public final static String PARAM_SELECTED_FILTER = "SELECTED_FILTER";
    private RadioGroup rgFilter;
    private RadioButton rbShowOutstandingStops;
    private RadioButton rbShowUndeliverable;
    private RadioButton rbShowOnlyDelivered;
    private RadioButton rbShowAllStops;
    private CheckBox cbStoreAsDefault;
    private Button btnOk;
    private Button btnCancel;
    /**
     * Current filter code; it stays 0 when no arguments are given, and setCheckedFilter shows that
     * as all stops.
     */
    private int selectedFilter;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            selectedFilter = args.getInt(PARAM_SELECTED_FILTER);
        }
        dialog.setTitle(getActivity().getString(R.string.titleStopsFilter));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated through a theme wrapper around the application context, so
        // WhiteSimpleTheme applies whatever the passed inflater's theme is.
        Context contextThemeWrapper = new ContextThemeWrapper(getActivity().getApplicationContext(), R.style.WhiteSimpleTheme);
        View root = View.inflate(contextThemeWrapper, R.layout.dialog_filter_stops, null);
        initComponents(root);
        initListeners();
        return root;
    }

    private void initComponents(View root) {
        rgFilter = root.findViewById(R.id.rgFilter);
        rbShowOutstandingStops = root.findViewById(R.id.rbShowOutstandingStops);
        rbShowUndeliverable = root.findViewById(R.id.rbShowUndeliverable);
        rbShowOnlyDelivered = root.findViewById(R.id.rbShowOnlyDelivered);
        rbShowAllStops = root.findViewById(R.id.rbShowAllStops);
        cbStoreAsDefault = root.findViewById(R.id.cbStoreAsDefault);
        btnOk = root.findViewById(R.id.btnOk);
        btnCancel = root.findViewById(R.id.btnCancel);
        // This runs before initListeners attaches the group listener, so pre-checking a button
        // here does not go through setSelectedFilter.
        setCheckedFilter();
    }

    private void setCheckedFilter() {
        // An argument of 2 checks rbShowUndeliverable; 0, 4 or any unknown value falls to the
        // default and checks rbShowAllStops.
        switch (selectedFilter) {
            case OUTSTANDING_STOPS:
                rbShowOutstandingStops.setChecked(true);
                break;
            case UNDELIVERABLE_STOPS:
                rbShowUndeliverable.setChecked(true);
                break;
            case DELIVERED_STOPS:
                rbShowOnlyDelivered.setChecked(true);
                break;
            default:
                rbShowAllStops.setChecked(true);
                break;
        }
    }

    private void initListeners() {
        // checkedId is the view id of the newly checked radio button, which setSelectedFilter maps
        // back to a filter code.
        rgFilter.setOnCheckedChangeListener((group, checkedId) -> setSelectedFilter(checkedId));
        btnOk.setOnClickListener(view -> {
            if (cbStoreAsDefault.isChecked()) {
                // The default is stored before the host is told, so it is saved even though the
                // dialog closes right after.
                RouteAssistantApp.setIntegerGlobalValue(selectedFilter, "RouteStopFilter");
            }
            ((StopsActivity) (getActivity())).onStopFilterSelected(selectedFilter);
            dismiss();
        });
        btnCancel.setOnClickListener(view -> dismiss());
    }

    private void setSelectedFilter(int checkedId) {
        // An id outside these four cases, such as -1 when the group is cleared, leaves
        // selectedFilter unchanged.
        switch (checkedId) {
            case R.id.rbShowOutstandingStops:
                selectedFilter = OUTSTANDING_STOPS;
                break;
            case R.id.rbShowUndeliverable:
                selectedFilter = UNDELIVERABLE_STOPS;
                break;
            case R.id.rbShowOnlyDelivered:
                selectedFilter = DELIVERED_STOPS;
                break;
            case R.id.rbShowAllStops:
                selectedFilter = ALL_STOPS;
                break;
        }
    }
}
