/*
 * Shows the current route's stops in a draggable list where the user can open a stop, cancel an
 * arrival, filter by status, search, and renumber stops. Each onResume calls refreshData, which
 * reloads configuration and the route, rebuilds the adapter and HoverOperation around a fresh
 * stopList, and scrolls to the stop to resume at. Reordering is a mode: enterInDragMode sets
 * swapMode and the view's drag flag and switches the menu, and the save action writes a
 * transaction of type 208, 203 or 217 for each stop whose number changed before
 * exitFromReorderStops restores normal mode. Answers from the shared yes/no dialog arrive through
 * actionYes and actionNo, which use the discardChangesQuestion and changeStopFilterQuestion flags
 * to tell which question was asked.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.adapter.DynamicRecyclingView;
import abs.ra.activity.adapter.HoverOperation;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.FilterStopsDialog;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.fragment.SimpleMessageDialog;
import abs.ra.fragment.StopNumberDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StopsActivity extends Activity implements QuestionYesNoDialog.QuestionYesNoDialogListener{

    private static final String TAG = StopsActivity.class.getName();
    private DynamicRecyclingView dynamicRecyclingView;
    /**
     * Belongs to this instance of the activity; it is always set and cleared together with the
     * view's drag-allowed flag in enterInDragMode and exitFromReorderStops.
     */
    private boolean swapMode;
    /**
     * Set to true when the stop-number dialog is opened for a stop numbered 0, which blocks
     * further dialogs from clicks; nothing in this class sets it back to false, only a caller of
     * setChangeStopNrDialogShown can.
     */
    private boolean changeStopNrDialogShown;
    /**
     * Configuration value STOPORDERCHANGE, reread on every refresh: 1 shows only the temporary
     * reorder item, 2 shows both the temporary and permanent items, any other value hides both.
     */
    private int stopOrderChangeSS;
    private RouteDTO currentRoute;
    /**
     * Chosen by which reorder menu item was picked; it decides the getAllStops argument in drag
     * mode and which transaction types the save action writes, and is reset to false on exit.
     */
    private boolean isPermanentMode;
    private boolean isLoadOffCycleCustomersActive;
    private MenuItem miOrderTempStops,miOrderPermStops, miSearchStop, miSaveOrderStops,miCancelOrderStops, miFilter, miOffCycle;
    /**
     * The reorder hint toast; it is non-null only between showReOrderStopsMessage and closeToast,
     * so timer ticks after closing show nothing.
     */
    private Toast toast = null;
    private StopsAdapter stopAdapter;
    /**
     * The list handed to both the adapter and the HoverOperation; replaced on every refresh and
     * edited in place by onStopFilterSelected.
     */
    private List<StopDTO> stopList;
    private HoverOperation hoverOperation;
    private AutoCompleteTextView editSearch;
    private TextWatcher searchWatcher;
    /**
     * These two flags record which question the shared yes/no dialog is asking; when neither is
     * set, the question is the combined-stops one from the save action.
     */
    private boolean discardChangesQuestion;
    private boolean changeStopFilterQuestion;
    private TextView txtFilter;
    private LinearLayout layoutFilter, layoutBanner;
    /**
     * 1 keeps statuses 0, 4 and 3, 2 keeps status 2, 3 keeps status 1, and 4 shows all stops; it
     * starts from RouteAssistantApp.getRouteStopFilter, which this class only reads.
     */
    private int currentStopFilter;
    /**
     * Read from a global property on every refresh; when set it forces the unfiltered list, shows
     * the banner and hides the filter banner and menu item.
     */
    private boolean previewRouteMode;
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Any exception during setup, including from super.onCreate and setContentView, is only
        // logged, not thrown.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_stops);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            initComponents();
            initListeners();
        }catch (Exception e){
            RaLog.e(TAG, "", e);
        }
    }

    @Override
    protected void onResume() {
        // Reloading before super.onResume means returning from StopDetailsActivity or the
        // off-cycle screen always shows fresh data; false keeps the current filter instead of
        // drag-mode loading. In reorder mode the list being edited is kept as it is.
        if (!swapMode) {
            refreshData(false);
        }
        super.onResume();
    }

    private void initComponents() {
        layoutFilter = (LinearLayout) findViewById(R.id.layoutFilter);
        txtFilter = (TextView) findViewById(R.id.txtFilter);
        layoutBanner = (LinearLayout) findViewById(R.id.layoutBanner);
        dynamicRecyclingView = (DynamicRecyclingView) findViewById(R.id.listStop);
        currentStopFilter = RouteAssistantApp.getRouteStopFilter();
    }

    private void initListeners() {

        dynamicRecyclingView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In reorder mode a click only matters on a stop numbered 0, which opens the
                // number dialog, and any click hides the hint toast; outside reorder mode the
                // stop's details open.
                if(swapMode){
                    if(stopAdapter.getItem(position).getStopmumber()== 0 && !changeStopNrDialogShown){
                        //Change stop nr dialog
                        showChangeStopNrDialog(stopAdapter.getItemId(position));
                        setChangeStopNrDialogShown(true);
                    }
                    closeToast();
                }else {
                    Intent intent = new Intent(getApplicationContext(), StopDetailsActivity.class);
                    // The selected stop is passed through RouteAssistantApp rather than the
                    // intent, so it must be set before startActivity.
                    RouteAssistantApp.setCurrentStopID(stopAdapter.getItemId(position));
                    startActivity(intent);
                }
            }
        });

        dynamicRecyclingView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // In sort-mode a long click starts moving the stop
                if(swapMode){
                    // Only stops that already have a number can be dragged; a stop numbered 0 gets
                    // its number through the click dialog instead.
                    if(stopAdapter.getItem(position).getStopmumber() != 0) {
                        dynamicRecyclingView.startMoveById(id);
                    }
                    closeToast();
                }else {
                    // getChildCount covers only the rows currently laid out, so only visible rows
                    // lose their background highlight.
                    for(int i=0; i<parent.getChildCount(); i++){
                        parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                    }
                    // The current stop id is set before the check because both isStopOnlyArrived
                    // and the positive button of askForCancelArrival read it from
                    // RouteAssistantApp.
                    RouteAssistantApp.setCurrentStopID(stopAdapter.getItemId(position));
                    if (DatabaseHelper.getInstance().getStopDbMgr().isStopOnlyArrived(RouteAssistantApp.getCurrentStopID())) {
                        askForCancelArrival();
                    }
                }
                return true;
            }
        });

        dynamicRecyclingView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change in reorder mode hides the hint toast.
                if(swapMode){
                    closeToast();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }

    /**
     * Configuration, the route and the preview flag are loaded first because
     * populateDynamicRecyclingView, showTopBanners and createOrUpdateTransaction all read them.
     */
    private void refreshData(boolean orderStopsByNumber) {
        RouteAssistantApp.setShowReplyMessageBDE(true);
        stopOrderChangeSS = RouteAssistantApp.getIntegerConfigurationValue("STOPORDERCHANGE");
        isLoadOffCycleCustomersActive = RouteAssistantApp.isLoadOffCycleCustomersActive();
        // currentRoute supplies the route fields of every saved transaction and the id used by
        // existMoveTemporaryStopTrans.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        previewRouteMode = RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode");
        populateDynamicRecyclingView(orderStopsByNumber);
        showTopBanners();
        showUnvisitedStopAtTop();
    }

    private void showTopBanners() {
        txtFilter.setText(getSelectedFilterText());
        // The filter banner is hidden when all stops are shown (filter 4) or in preview mode,
        // where the filter is not applied.
        layoutFilter.setVisibility(currentStopFilter == 4 || previewRouteMode ? View.GONE : View.VISIBLE);
        layoutBanner.setVisibility(previewRouteMode ? View.VISIBLE : View.GONE);
    }

    private void populateDynamicRecyclingView(boolean orderStopsByNumber) {
        // Drag mode (true) ignores the filter and loads getAllStops(isPermanentMode); otherwise
        // filter 4 or preview mode loads getAllStops(false), and any other filter goes through
        // getFilteredList.
        if(orderStopsByNumber) {
            stopList = DatabaseHelper.getInstance().getStopDbMgr().getAllStops(isPermanentMode);
        }else {
            // If route is in preview mode, always show all stops
            stopList = currentStopFilter == 4 || previewRouteMode ? DatabaseHelper.getInstance().getStopDbMgr().getAllStops(false) : getFilteredList(currentStopFilter);
        }
        // Sorting in place by stop number happens before the adapter and HoverOperation receive
        // the list, so list positions follow stop-number order whatever the source.
        Utils.orderStopsByNumber(stopList);
        // A new adapter and a new HoverOperation are built on every refresh, and both are given
        // the same stopList reference.
        stopAdapter = new StopsAdapter(getApplicationContext(),this, stopList);
        dynamicRecyclingView.setAdapter(stopAdapter);

        StopsActivity stopsActivity = this;
        hoverOperation = new HoverOperation(stopList,stopsActivity);
        dynamicRecyclingView.setHoverOperation(hoverOperation);
        dynamicRecyclingView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private void showUnvisitedStopAtTop() {

        // Holds a list position, not a stop id.
        int currentStopID = 0;
        // A negative previous stop id means none is recorded, so the list scrolls to the first
        // stop with status 0, 4 or 3; e.g. statuses [1, 1, 0, 3] give position 2, and with no
        // match it stays at 0.
        if (RouteAssistantApp.getPreviousStopID() < 0) {
            int pos = 0;
            boolean found = false;
            for (Iterator<StopDTO> it = stopList.listIterator(); it.hasNext(); ) {
                StopDTO dto = it.next();
                // The found flag makes the first match win, although the loop still runs to the
                // end.
                if (!found) if (dto.getStatus() == 0 || dto.getStatus() == 4 || dto.getStatus() == 3) {
                    currentStopID = pos;
                    found = true;
                }
                pos++;
            }

            if (stopAdapter != null) {
                dynamicRecyclingView.smoothScrollToPositionFromTop(currentStopID, 0);
                dynamicRecyclingView.setSelection(currentStopID);
            }
        }else {
            // Scrolls to the position of the previous stop; if that stop is not in the list, for
            // example because it was filtered out, foundPos stays 0 and the list shows the top.
            int pos = 0;
            int foundPos = 0;

            for (Iterator<StopDTO> it = stopList.listIterator(); it.hasNext(); ) {
                StopDTO dto = it.next();
                if(dto.getId() == RouteAssistantApp.getPreviousStopID()){
                    foundPos = pos;
                }
                pos++;
            }
            if (stopAdapter != null) {
                dynamicRecyclingView.smoothScrollToPositionFromTop(foundPos, 0);
                dynamicRecyclingView.setSelection(foundPos);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.activity_stops_menu, menu);
        miOrderTempStops = menu.findItem(R.id.action_order_temp_stops);
        miOrderPermStops = menu.findItem(R.id.action_order_perm_stops);
        miOffCycle = menu.findItem(R.id.action_offCycleCustomer);
        miSearchStop = menu.findItem(R.id.action_seach);
        miSaveOrderStops = menu.findItem(R.id.action_saveOrderStop);
        miCancelOrderStops = menu.findItem(R.id.action_cancelOrderStop);
        miFilter = menu.findItem(R.id.action_filter);

        // The off-cycle item depends only on the feature switch; the other items get their
        // visibility in onPrepareOptionsMenu and in the drag-mode switches.
        miOffCycle.setVisible(isLoadOffCycleCustomersActive);

        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){

        // Sets the visibility for the current mode; enterInDragMode and exitFromReorderStops
        // change the same items directly.
        miSaveOrderStops.setVisible(swapMode);
        miCancelOrderStops.setVisible(swapMode);
        miFilter.setVisible(!previewRouteMode && !swapMode);
        miOrderTempStops.setVisible(!swapMode && (stopOrderChangeSS == 1 || stopOrderChangeSS == 2));
        miOrderPermStops.setVisible(!swapMode && stopOrderChangeSS == 2);

        // A new expand listener is set each time the menu is prepared, replacing the previous one
        // on the search item.
        miSearchStop.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // When Search Widget is Closed
                // Restore the original contents of the menu
                View v = item.getActionView();
                editSearch = (AutoCompleteTextView) v.findViewById(R.id.actvSearch);
                // Clearing the text and filtering with null restores the full adapter content
                // before the keyboard is hidden using the focused view's window token.
                editSearch.setText("");

                stopAdapter.getFilter().filter(null);

                InputMethodManager imm = (InputMethodManager) StopsActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus() can return null if no view holds focus, so it is checked first.
                View focus = StopsActivity.this.getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // When Search Widget is Expanded

                View v = item.getActionView();
                editSearch = (AutoCompleteTextView) v.findViewById(R.id.actvSearch);
                if (searchWatcher != null) {
                    editSearch.removeTextChangedListener(searchWatcher);
                }
                searchWatcher = new TextWatcher() {
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every text change filters the adapter with the current query.
                        stopAdapter.getFilter().filter(s);
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                };
                editSearch.addTextChangedListener(searchWatcher);
                // Change focus of text view
                editSearch.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open so the focused search field can be typed into at
                // once.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                return true;
            }
        });
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_cancelOrderStop:
                // If any stop number changed, the user is asked first and actionYes discards; with
                // no changes the mode is left directly.
                if(existsUnsavedTransactions()){
                    showMessageDialog(getResources().getString(R.string.msgUnsavedChanges));
                    discardChangesQuestion = true;
                }else {
                    //Discard changes
                    exitFromReorderStops();
                }
                closeToast();
                return true;
            case R.id.action_filter:
                FragmentManager fm = getFragmentManager();
                FilterStopsDialog filterStopsDialog = new FilterStopsDialog();
                Bundle args = new Bundle();
                // The dialog receives the current filter so it can mark it; a chosen filter is
                // applied by onStopFilterSelected.
                args.putInt("SELECTED_FILTER", currentStopFilter);
                filterStopsDialog.setArguments(args);
                filterStopsDialog.show(fm, "Filter Stops");

                return true;
            case R.id.action_offCycleCustomer:
                // Off-cycle customers are blocked while an autosync upload runs or the route is
                // already exported; otherwise the app-wide off-cycle flags are set before the
                // activity starts.
                if(RouteAssistantApp.isUploadWithAutosyncInProgress() || DatabaseHelper.getInstance().getRouteDbMgr().isCurrentRouteExported(RouteAssistantApp.getCurrentRouteID())) {
                    CustomToast.showLong(getApplicationContext(), getString(R.string.msgOffCycleSyncMessage));
                }else {
                    Intent intent = new Intent(getApplicationContext(), OffCycleCustomerActivity.class);
                    RouteAssistantApp.setOffCycleMode(true);
                    RouteAssistantApp.setOffCycleCalledFromActivity(StopsActivity.TAG);
                    startActivity(intent);
                }
                return true;
            case R.id.action_order_perm_stops:
                isPermanentMode = true;
                // Reordering needs the full list (filter 4); otherwise the user is asked, and yes
                // in actionYes switches to filter 4 and enters temporary mode.
                if(currentStopFilter != 4){
                    showMessageDialog(getResources().getString(R.string.msgStopOrderChangeNotAllowed));
                    changeStopFilterQuestion = true;
                }else {
                    enterInDragMode();
                }
                return true;
            case R.id.action_order_temp_stops:
                isPermanentMode = false;
                if(currentStopFilter != 4){
                    showMessageDialog(getResources().getString(R.string.msgStopOrderChangeNotAllowed));
                    changeStopFilterQuestion = true;
                }else {
                    enterInDragMode();
                }
                return true;
            case R.id.action_saveOrderStop:
                // Order of checks: temporary mode saves 208; permanent mode with any 208
                // transaction on the route saves 203; permanent mode where only zero stops changed
                // saves 217; other permanent changes ask the question that actionYes answers with
                // 217 and actionNo with 203; no changes just exit. E.g. 3 changed stops of which 2
                // are zero stops fail the count check and lead to the question.
                if(!isPermanentMode){
                    saveStopOrderTransaction(208);
                } else if (isPermanentMode && existMoveTemporaryStopTrans()) {
                    //Save as permanent stops
                    saveStopOrderTransaction(203);
                } else if (isPermanentMode && onlyZeroStopsAreChanged()) {
                    //Save as combined stops
                    saveStopOrderTransaction(217);
                } else if(isPermanentMode && existMovedStops()){
                    //Message combined stops
                    showMessageDialog(getResources().getString(R.string.msgCombinedStops));
                }else {
                    exitFromReorderStops();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The custom layout carries the message; Toast.makeText only supplies the toast that the
     * layout replaces.
     */
    private void showReOrderStopsMessage(){
        String msg = getResources().getString(R.string.titleOrderStopsMessage);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_customized, null);
        TextView txtMessage = (TextView) layout.findViewById(R.id.txtToastMessage);
        txtMessage.setText(msg);
        toast = Toast.makeText(this,
                msg,
                Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER_VERTICAL,0,0);
        toast.setView(layout);
        showToast();
        // Keep showing the toast every second until the timer finishes
        new CountDownTimer(4500,1000){

            @Override
            public void onTick(long millisUntilFinished) {
                showToast();
            }

            @Override
            public void onFinish() {
                showToast();
            }

        }.start();
    }

    private void showToast(){
        if(toast != null){
            toast.show();
        }
    }

    private void closeToast(){
        // Cancels the toast and clears the field, so repeated calls do nothing.
        if(toast != null){
            toast.cancel();
            toast = null;
        }
    }

    @Override
    public void onBackPressed() {
        // In reorder mode, back works like the cancel menu action instead of leaving the activity.
        if(swapMode){
            if(existsUnsavedTransactions()){
                showMessageDialog(getResources().getString(R.string.msgUnsavedChanges));
                discardChangesQuestion = true;
            }else {
                //Discard changes
                exitFromReorderStops();
            }
            closeToast();
        }else {
            super.onBackPressed();
        }
    }

    public void askForCancelArrival(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getResources().getString(R.string.msgCancelArrivalTitle));
        alert.setMessage(getResources().getString(R.string.msgCancelArrivalText));
        alert.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Cancels the arrival of the stop set as current by the long click, then reloads
                // with the current filter so the status change appears.
                DatabaseHelper.getInstance().getStopDbMgr().cancelArrival(RouteAssistantApp.getCurrentStopID());
                refreshData(false);
            }
        });
        alert.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled.
                dialog.cancel();
            }
        });
        alert.show();
    }

    private void saveStopOrderTransaction(int transType) {
        //Save a transaction for every stop whose number was changed
        stopList = dynamicRecyclingView.getmHoverOperation().getStopList();
        for(Iterator<StopDTO> it = stopList.listIterator(); it.hasNext(); ){
            StopDTO dto = it.next();
            if(dto.isChangedStopNr()) {
                if (transType == 208) {
                    createOrUpdateTemporaryStop(dto);
                }else if (transType == 203) {
                    createOrUpdatePermanentStop(dto);
                }else if (transType == 217) {
                    createOrUpdateCombinedStop(dto);
                }
            }
        }
        exitFromReorderStops();
    }

    public void createOrUpdateTemporaryStop(StopDTO dto) {
        // The existing transaction is looked up for this route and stop with types 208 and 217. A
        // zero stop always gets a new 217. If a 217 exists it is turned into a 203, keeping its
        // old stop number, and a new 208 is added; otherwise the existing transaction is reused as
        // 208, or a new one is created.
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteStop(RouteAssistantApp.getCurrentRouteID(), dto.getOriginal_id(), 208L, 217L);
        if(dto.isZeroStop()){
            createOrUpdateTransaction(new TransactionDTO(), dto, 217);
        }else if(transactionDTO != null && transactionDTO.getType() == 217){
            createOrUpdateTransaction(transactionDTO, dto, 203);
            createOrUpdateTransaction(new TransactionDTO(), dto, 208);
        }else {
            createOrUpdateTransaction(transactionDTO != null ? transactionDTO : new TransactionDTO(), dto, 208);
        }
    }

    public void createOrUpdatePermanentStop(StopDTO dto) {
        // A zero stop always gets a new 217 transaction; an existing 217 stays 217 and takes the
        // new number; otherwise the found transaction is reused, or a new one created, as 203.
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteStop(RouteAssistantApp.getCurrentRouteID(), dto.getOriginal_id(), 203L, 217L);
        if(dto.isZeroStop()){
            createOrUpdateTransaction(new TransactionDTO(), dto, 217);
        }else if(transactionDTO != null && transactionDTO.getType() == 217){
            createOrUpdateTransaction(transactionDTO, dto, 217);
        }else {
            createOrUpdateTransaction(transactionDTO != null ? transactionDTO : new TransactionDTO(), dto, 203);
        }
    }

    private void createOrUpdateCombinedStop(StopDTO dto) {
        // Reuses a 217 transaction for this route and stop if one exists, so saving twice updates
        // one row instead of adding a second.
        TransactionDTO transactionDTO = DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteStop(RouteAssistantApp.getCurrentRouteID(), dto.getOriginal_id(), 217L, 217L);
        createOrUpdateTransaction(transactionDTO != null ? transactionDTO : new TransactionDTO(), dto, 217);

    }

    private void createOrUpdateTransaction(TransactionDTO transactionDTO, StopDTO dto, int type){
        // Fills route, stop and customer fields, stamps status 1, device, user and local time, and
        // saves through createOrUpdate, which updates a reused transaction and inserts a new one.
        transactionDTO.setRouteDto(currentRoute);
        transactionDTO.setRouteID(currentRoute.getOriginalRouteID());
        transactionDTO.setStopDto(dto);
        transactionDTO.setStopID(dto.getOriginal_id());
        transactionDTO.setCustomerID(dto.getCustomerID());
        // The stop number goes into long1 unless an existing 217 is being turned into 203, in
        // which case the old number is kept. E.g. type null with new 208 writes the number, old
        // 217 with new 203 keeps it, and old 208 with new 203 writes it.
        if(transactionDTO.getType() == null || transactionDTO.getType() != 217 || type != 203) {
            transactionDTO.setLong1((long)dto.getStopmumber());
        }
        transactionDTO.setType(type);
        transactionDTO.setStatus(1);
        transactionDTO.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        transactionDTO.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());
        transactionDTO.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        DatabaseHelper.getInstance().getTransactionDBManager().createOrUpdate(transactionDTO);
    }

    private void enterInDragMode() {
        // Guarded by the drag flag, so a second call does nothing; swapMode and the flag are set
        // before refreshData(true), which loads the stops using isPermanentMode.
        if(!dynamicRecyclingView.isDragAllowed()){
            swapMode = true;
            dynamicRecyclingView.setDragAllowed(true);
            miOffCycle.setVisible(false);
            miOrderTempStops.setVisible(false);
            miOrderPermStops.setVisible(false);
            miSearchStop.setVisible(false);
            miSaveOrderStops.setVisible(true);
            miCancelOrderStops.setVisible(true);
            miFilter.setVisible(false);
            setTitle(getResources().getString(isPermanentMode ? R.string.titleOrderStopsPermanent : R.string.titleOrderStopsTemporarily));
            refreshData(true);
            showReOrderStopsMessage();
        }
    }

    private void exitFromReorderStops(){
        // Mirrors enterInDragMode: it does nothing unless drag mode is on, restores the normal
        // menu, resets isPermanentMode, and reloads with the current filter.
        if(dynamicRecyclingView.isDragAllowed()) {
            dynamicRecyclingView.setDragAllowed(false);
            swapMode = false;
            miOffCycle.setVisible(isLoadOffCycleCustomersActive);
            miOrderTempStops.setVisible(stopOrderChangeSS == 1 || stopOrderChangeSS == 2);
            miOrderPermStops.setVisible(stopOrderChangeSS == 2);
            miSearchStop.setVisible(true);
            miSaveOrderStops.setVisible(false);
            miCancelOrderStops.setVisible(false);
            miFilter.setVisible(true);
            isPermanentMode = false;
            setTitle(getResources().getString(R.string.titleStops));
            refreshData(false);
        }
    }

    /*
    If exist temporary stops, can not save it like combined stops, only as permanent stops
     */
    private boolean existMoveTemporaryStopTrans() {
        //Check if any of the route transactions is a temporary stop change
        return DatabaseHelper.getInstance().getTransactionDBManager().getTransactionByRouteAndType(currentRoute.getId(), 208) != null;
    }

    @Override
    public void actionYes() {
        // With no flag set, yes answers the combined-stops question from the save action and saves
        // as 217.
        if(discardChangesQuestion){
            discardChangesQuestion = false;
            exitFromReorderStops();
        }else if(changeStopFilterQuestion){
            changeStopFilterQuestion = false;
            // Reorder mode is entered as temporary after the filter switch, even if the permanent
            // item was chosen first.
            isPermanentMode = false;
            currentStopFilter = 4;
            enterInDragMode();
        }else {
            //Save as combined stops
            saveStopOrderTransaction(217);
        }
    }

    @Override
    public void actionNo() {
        // Declining the filter switch does nothing, declining discard keeps reorder mode, and
        // declining the combined-stops question saves as 203; the discard flag is cleared in every
        // case.
        if(changeStopFilterQuestion){
            changeStopFilterQuestion = false;
        }else if(!discardChangesQuestion){
            //Save as permanent stops
            saveStopOrderTransaction(203);
        }
        discardChangesQuestion = false;
    }

    private boolean existsUnsavedTransactions() {
        // Checks the stopList field, which after a save or drag-mode refresh is the list the
        // HoverOperation was built from.
        boolean result = false;
        for(Iterator<StopDTO> it = stopList.listIterator(); it.hasNext(); ){
            StopDTO dto = it.next();
            if(dto.isChangedStopNr()){
                return true;
            }
        }

        return result;
    }

    private void showMessageDialog(String message){
        FragmentManager fm = getFragmentManager();
        QuestionYesNoDialog questionYesNoDialog = new QuestionYesNoDialog();
        questionYesNoDialog.setBntYesMessage(getResources().getString(R.string.msgYes));
        questionYesNoDialog.setBntNoMessage(getResources().getString(R.string.msgNo));
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", message);
        questionYesNoDialog.setArguments(args);
        // The message text doubles as the fragment tag.
        questionYesNoDialog.show(fm, message);
    }

    public void showChangeStopNrDialog(long stopId){
        FragmentManager fm = getFragmentManager();
        StopNumberDialog stopNumberDialog = new StopNumberDialog();
        Bundle args = new Bundle();
        args.putLong("PARAM_STOP", stopId);
        stopNumberDialog.setArguments(args);
        // The dialog receives the stop id and marks the dialog as shown.
        stopNumberDialog.show(fm, "");
        setChangeStopNrDialogShown(true);
    }

    public void showSimpleMessageDialog(String message){
        FragmentManager fm = getFragmentManager();
        SimpleMessageDialog simpleMessageDialog = new SimpleMessageDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", message);
        simpleMessageDialog.setArguments(args);
        simpleMessageDialog.show(fm, "");
    }

    public void setStopNumber(StopDTO dto){
        // These three methods delegate to hoverOperation, which exists only after
        // populateDynamicRecyclingView has run.
        hoverOperation.setStopNumber(dto);
    }

    public void orderStopsByNumber(){
        hoverOperation.orderStopsByNumber();
    }

    public List<Integer> getStopsNumbers(){
        return hoverOperation.getStopsNumbers();
    }

    private boolean existMovedStops(){
        // Scans the HoverOperation's list, the same source that saveStopOrderTransaction writes
        // from.
        for (StopDTO dto : hoverOperation.getStopList()) {
            if(dto.isChangedStopNr()){
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether there are zero stops and their count equals the count of changed stops
     */
    private boolean onlyZeroStopsAreChanged() {
        boolean result = false;
        // Only the two counts are compared, not which stops they are: 2 zero stops with 2 changed
        // stops returns true, 2 with 3 returns false, and 0 with 0 returns false.
        int zeroStops = 0;
        int changedStops = 0;
        for (StopDTO dto : hoverOperation.getStopList()) {
            if(dto.isChangedStopNr()){
                changedStops++;
            }
            if(dto.isZeroStop()){
                zeroStops++;
            }
        }

        if(zeroStops !=0 && zeroStops == changedStops){
            return true;
        }

        return result;
    }

    public void setChangeStopNrDialogShown(boolean changeStopNrDialogShown) {
        this.changeStopNrDialogShown = changeStopNrDialogShown;
    }

    private List<StopDTO> getFilteredList(int filter){
        List<StopDTO> list = new ArrayList<StopDTO>();
        // All stops are loaded with getAllStops(false); filter 4 returns them unchanged, and an
        // unknown filter value gives an empty list.
        List<StopDTO> dtos = DatabaseHelper.getInstance().getStopDbMgr().getAllStops(false);
        if(filter == 4)
            return dtos;

        // If the query returns null, the current stopList is filtered instead.
        for (StopDTO stopDTO : dtos != null ? dtos : stopList) {
            if(     (filter == 1 && (stopDTO.getStatus() == 0 || stopDTO.getStatus() == 4 || stopDTO.getStatus() == 3))
                    || (filter == 2 && stopDTO.getStatus() == 2)
                    || (filter == 3 && stopDTO.getStatus() == 1)
                    ){
                list.add(stopDTO);
            }
        }
        return list;
    }

    public void onStopFilterSelected(int filter) {
        // Edits stopList in place, so the adapter and HoverOperation keep the same list reference;
        // the adapter is then told to redraw.
        stopList.clear();
        stopList.addAll(getFilteredList(filter));
        stopAdapter.notifyDataSetChanged();
        currentStopFilter = filter;
        txtFilter.setText(getSelectedFilterText());
        layoutFilter.setVisibility(filter == 4 ? View.GONE : View.VISIBLE);
    }

    private String getSelectedFilterText() {
        // Any value other than 1, 2 or 3 shows the all-stops label; every label gets a leading
        // space.
        switch (currentStopFilter){
            case 1:
                return " " + getString(R.string.filterOutstanding);
            case 2:
                return " " + getString(R.string.filterUndeliverable);
            case 3:
                return " " + getString(R.string.filterDelivered);
            default:
                    return " " + getString(R.string.showAllStops);
        }
    }
}
