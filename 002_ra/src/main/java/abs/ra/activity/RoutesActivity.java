/*
 * Shows the device's stored routes in a list and lets the user open one, select one by long-press
 * to delete it after a yes/no dialog, log out, open off-cycle customers, or run a manual
 * synchronisation. Synchronisation first tests the connection over REST or SOAP and, on a positive
 * answer, uploads pending transactions or goes straight to download. The list adapter is built in
 * mapObjectToView and later refreshed in place by refreshData, so refreshData relies on
 * routeAdapter already existing. routeSelectedPos and the menu item visibility together track
 * whether a long-press selection is active, and isQuestionYesNoPopVisible stops list reloads while
 * the delete dialog is open.
 */
package abs.ra.activity;

import abs.ra.R;
import abs.ra.RaLog;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.offcyclecustomer.OffCycleCustomerActivity;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;
import abs.ra.util.CustomToast;
import abs.ra.util.Utils;
import abs.ra.webservice.AsyncTaskManager;
import abs.ra.webservice.OnAsyncTaskCompleteListener;
import abs.ra.webservices.DownloadWorkerProcess;
import abs.ra.webservices.ErrorCodes;
import abs.ra.webservices.UploadWorkerProcess;
import abs.ra.webservices.rest.AbsRetrofitCallback;
import abs.ra.webservices.rest.RetrofitClient;
import abs.ra.webservices.soap.ErrorCodesEnum;
import abs.ra.webservices.soap.TestConnectionWebService;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.misc.TransactionManager;

import java.util.List;
import java.util.concurrent.Callable;

import org.ksoap2.serialization.SoapObject;

public class RoutesActivity extends BasicActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener{

    private static final String TAG = RoutesActivity.class.getName();

    /**
     * Rows loaded by mapObjectToView with queryForAll; later refreshes replace the adapter's own
     * list instead of this field.
     */
    List<RouteDTO> routeList;

    RoutesAdapter routeAdapter;
    /**
     * Position of the long-pressed row, or -1 when nothing is selected; a plain tap checks it to
     * decide between opening a route and just clearing the selection.
     */
    int routeSelectedPos = -1;

    private ListView listView;
    private MenuItem item_logout;
    private MenuItem item_sync;
    private MenuItem item_delete;
    private MenuItem item_offCycle;

    private AsyncTaskManager taskManager;

    private TextView textSyncStatus;
    /**
     * True between showing the delete dialog and the user's answer; onResume and mapObjectToView
     * skip reloading while it is set.
     */
    private boolean isQuestionYesNoPopVisible;

    /**
     * Set by the first back press and cleared 2500 ms later; only a second press inside that
     * window leaves the screen.
     */
    private boolean doubleBackToExitPressedOnce;

    public boolean isQuestionYesNoPopVisible() {
        return isQuestionYesNoPopVisible;
    }

    public void setQuestionYesNoPopVisible(boolean isQuestionYesNoPopVisible) {
        this.isQuestionYesNoPopVisible = isQuestionYesNoPopVisible;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState, R.layout.activity_routes);
        } catch (Exception e){
            RaLog.e(TAG, "Failed to start RoutesActivity", e);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the current route on every return here, so a route chosen on another screen does
        // not stay selected while the list is shown.
        RouteAssistantApp.setCurrentRouteID(-1);

        if(!isQuestionYesNoPopVisible) {
            refreshData();
        }

        // Any long-press selection is dropped on resume, so the next tap opens a route instead of
        // only clearing a highlight.
        routeSelectedPos = -1;

        // Created lazily and kept across resumes; the SOAP test and the upload and download calls
        // all go through this one manager.
        if (taskManager == null) {
            taskManager = new AsyncTaskManager();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Does nothing when the current mobile device ID is -1; otherwise prunes old routes, reloads
     * that device's routes into the existing adapter, then redraws the list and rebuilds the menu.
     */
    public void refreshData() {

        long mobileDeviceID = RouteAssistantApp.getCurrentMobileDeviceID();
        if(mobileDeviceID != -1) {
            // Old routes are deleted before the query, so they never reach the list.
            DatabaseHelper.getInstance().getRouteDbMgr().deleteOldRoutes(mobileDeviceID);
            List<RouteDTO> routesList = DatabaseHelper.getInstance().getRouteDbMgr().getAllRoutesForMobileDeviceData(mobileDeviceID);

            // Swaps the adapter's list in place, so it needs the adapter that mapObjectToView
            // created.
            routeAdapter.routesList = routesList;

            // The list redraw is posted to the UI thread, so refreshData may also be called from
            // other threads.
            runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    routeAdapter.notifyDataSetChanged();
                }
            });
            // Forces onPrepareOptionsMenu to run again, so the off-cycle item follows the new
            // route data.
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // currentAct points to this screen only while it is started; the sync methods pass it to
        // Utils.closeKeyboard.
        currentAct = this;
    }

    @Override
    protected void onStop() {
        super.onStop();

        currentAct = null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_routes_menu, menu);
        // These references are kept for later visibility changes, so onPrepareOptionsMenu and the
        // list listeners must not run before this inflation.
        item_logout = menu.findItem(R.id.action_logout);
        item_sync = menu.findItem(R.id.action_synchronise);
        item_delete = menu.findItem(R.id.action_delete);
        item_offCycle = menu.findItem(R.id.action_offCycleCustomer);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
    	// The delete item is hidden on every menu rebuild; only a long-press on a row shows it.
    	item_delete.setVisible(false);

        // Off-cycle is shown only when that feature is active, and enabled only when at least one
        // route is not yet exported.
        item_offCycle.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());
        if(RouteAssistantApp.isLoadOffCycleCustomersActive() && DatabaseHelper.getInstance().getRouteDbMgr().getOldestRouteNotExported() != null){
            item_offCycle.setEnabled(true);
        } else {
            item_offCycle.setEnabled(false);

            // modify the icon to be shown as disabled
            Drawable icon = item_offCycle.getIcon();
            // mutate() gives this item its own drawable state, so dimming the icon does not change
            // other users of the same drawable.
            icon.mutate().setAlpha(95); //95 is 37%
            item_offCycle.setIcon(icon);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_logout:
                // Clears the app's session parameters before returning to login.
                RouteAssistantApp.resetParams();
                Intent mainActIntent = new Intent(getApplicationContext(), LogInActivity.class);
                // CLEAR_TASK together with NEW_TASK removes this screen and the rest of the back
                // stack, so back cannot return here after logout.
                mainActIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mainActIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(mainActIntent);

                return true;
            case R.id.action_synchronise:
                //comunicate with webService:
                //call test connection web service;
                //then call upload and download methods
                callTestAndDownloadWebService();
                // Runs right after the sync request is sent, so it shows the local data as it is
                // at that moment, not the result of the sync.
                refreshData();

                return true;

            case R.id.action_offCycleCustomer:
                // Opening off-cycle is refused while an autosync upload is running or when every
                // route has been exported.
                if(RouteAssistantApp.isUploadWithAutosyncInProgress() || DatabaseHelper.getInstance().getRouteDbMgr().getOldestRouteNotExported() == null) {
                    CustomToast.showLong(getApplicationContext(), getString(R.string.msgOffCycleSyncMessage));
                } else {
                    Intent offCycleActIntent = new Intent(getApplicationContext(), OffCycleCustomerActivity.class);
                    // Off-cycle mode and the calling screen are stored app-wide before starting
                    // OffCycleCustomerActivity, which the route ID set below also feeds.
                    RouteAssistantApp.setOffCycleMode(true);
                    RouteAssistantApp.setOffCycleCalledFromActivity(TAG);
                    //use the oldest route which has not been exported yet
                    RouteAssistantApp.setCurrentRouteID(DatabaseHelper.getInstance().getRouteDbMgr().getOldestRouteNotExported().getId());
                    startActivity(offCycleActIntent);
                }

                return true;

            case R.id.action_delete:
                FragmentManager fragmentManager = getFragmentManager();
                QuestionYesNoDialog dialog = new QuestionYesNoDialog();
                Bundle args = new Bundle();
                args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));

                args.putString("PARAM_MESSAGE", getResources().getString(R.string.deleteRoute));
                dialog.setArguments(args);
                dialog.show(fragmentManager, getResources().getString(R.string.deleteRoute));
                // Setting this flag blocks list reloads until actionYes or actionNo clears it.
                setQuestionYesNoPopVisible(true);

                item_sync.setVisible(true);
                item_logout.setVisible(true);
                item_delete.setVisible(false);

                // Menu items are reset and the selection cleared right away, while the route ID
                // set by the long-press stays in place for actionYes to delete.
                refreshData();
                routeSelectedPos = -1;
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /** Call upload and download web service **/
    private void callUploadAndDownloadAllDataWebService() {
        // Reached only after a successful connection test; the upload, if any, runs first, and
        // download is started directly only when nothing needs uploading.
        RaLog.d(TAG, "callUploadAndDownloadAllDataWebService");

        //set ready to export
        long curRouteID = -1;
        // Passes -1 instead of a specific route ID, the same value onResume stores as the current
        // route when none is chosen.
        DatabaseHelper.getInstance().getTransactionDBManager().markReadyToExportAllUndeliveredStopsTransForRoute(curRouteID); //upload action triggered manually
        //get data to export
        List<TransactionDTO> transactionList = DatabaseHelper.getInstance().getTransactionDBManager().getAllTransForRoutesReadyToExport();

        // The upload is skipped for the user name DEMO in any letter case, and also when no
        // transactions are ready, in which case only the download runs.
        if (!"DEMO".equalsIgnoreCase(RouteAssistantApp.getCurrentUserName()) && transactionList != null && transactionList.size() > 0) {
            UploadWorkerProcess.callUploadTransactionsWebService(this, taskManager, null, transactionList, true, getResources().getString(R.string.msgUploading), false);
        } else {
            //if there is no data to be uploaded => call just the Download WebService

            //call download web service; then refresh data
            DownloadWorkerProcess.callDownloadTransactionsWebService(this, taskManager);
        }
    }


    @Override
    public void init() {
        listView = (ListView)findViewById(R.id.listRoute);
        textSyncStatus = (TextView)findViewById(R.id.txtSyncStatus);
        RouteAssistantApp.setOffCycleMode(false);
        refreshSyncStatus();
    }

    @Override
    public void initListeners() {

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long duration) {
                // Every visible row loses its highlight first, so no row stays grey after the tap.
                for(int i = 0; i < parent.getChildCount(); i++){
                    parent.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }

                item_sync.setVisible(true);
                item_logout.setVisible(true);
                item_offCycle.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());
                item_delete.setVisible(false);

                // A tap while a row is selected only clears the selection; for example, after a
                // long-press on row 3 the next tap anywhere resets routeSelectedPos to -1 and
                // opens nothing.
                if(routeSelectedPos < 0){
                    Intent rdActIntent = new Intent(getApplicationContext(), RouteDetailsActivity.class);
                    RouteAssistantApp.setCurrentRouteID(routeAdapter.getItemId(position));
                    startActivity(rdActIntent);
                }

                // Always reset, so the tap after a cancelled selection opens a route normally.
                routeSelectedPos = -1;
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, final View view, final int position, long arg3) {
                for (int i = 0; i < arg0.getChildCount(); i++) {
                    arg0.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
                }
                // A second long-press on the same row cancels the selection and restores the
                // normal menu; a long-press on another row moves the selection there.
                if(routeSelectedPos == position){
                    item_sync.setVisible(true);
                    item_logout.setVisible(true);
                    item_offCycle.setVisible(RouteAssistantApp.isLoadOffCycleCustomersActive());
                    item_delete.setVisible(false);
                    routeSelectedPos = -1;
                }else{

                    // Selection mode shows only the delete item and sets the current route ID that
                    // actionYes will delete.
                    view.setBackgroundColor(Color.LTGRAY);
                    item_sync.setVisible(false);
                    item_logout.setVisible(false);
                    item_offCycle.setVisible(false);
                    item_delete.setVisible(true);
                    routeSelectedPos = position;
                    RouteAssistantApp.setCurrentRouteID(routeAdapter.getItemId(position));
                }
                return true;

            }
         });

    }

    @Override
    public void mapObjectToView() {
        // While the delete dialog is open the adapter is not rebuilt, so the pending selection and
        // the dialog stay valid.
        if (!isQuestionYesNoPopVisible) {
            routeList = DatabaseHelper.getInstance().getRouteDbMgr().queryForAll();
            routeAdapter = new RoutesAdapter(getApplicationContext(), RoutesActivity.this, routeList);
            routeAdapter.notifyDataSetChanged();
            listView.setAdapter(routeAdapter);
        }
    }

    @Override
    public Object mapViewToObject() {
        return null;
    }

    /*** ACTION BUTTON YES --> delete route*/
    @Override
    public void actionYes() {
        try {
            // The lookup and the delete run in one database transaction; any exception skips the
            // refresh and is only logged.
            TransactionManager.callInTransaction(DatabaseHelper.getInstance().getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // Uses the route ID stored by the long-press.
                    RouteDTO route = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());

                    DatabaseHelper.getInstance().getRouteDbMgr().delete(route);

                    return null;
                }
            });

            refreshData();
        }catch (Exception e){
            RaLog.e(TAG,"Error deleting route", e);
        }

        // The dialog flag is cleared whether or not the delete succeeded.
        setQuestionYesNoPopVisible(false);

        // Only the current child views are cleared, since only a visible row could have been
        // highlighted.
        for(int i = 0; i < listView.getChildCount(); i++){
            listView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }

    }

    @Override
    public void actionNo() {
        setQuestionYesNoPopVisible(false);

        for(int i = 0; i < listView.getChildCount(); i++){
            listView.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void refreshSyncStatus() {
        MobileDeviceDataDTO mobileDataDTO = DatabaseHelper.getInstance().getMobileDeviceDataDbManager().queryForId(RouteAssistantApp.getCurrentMobileDeviceID());
        // The label is written even when no device data exists, so the view never stays empty.
        if (textSyncStatus != null) {
            textSyncStatus.setText(getResources().getString(R.string.lastSuccesffullSync));
        }

        // When device data exists the label gains a second line with the last sync time, formatted
        // with the device's date and time settings.
        if(textSyncStatus != null && mobileDataDTO!= null) {
            String dateFormatedToUserSettings = ABSDateUtils.formatDateUsingDeviceSettings(this,
                    ABSDateUtils.fromLongToLocalDateTime(mobileDataDTO.getLastTimestamp()),true);

            String resultString = getResources().getString(R.string.lastSuccesffullSync) +
                    "\n" + dateFormatedToUserSettings;

            textSyncStatus.setText(resultString);
        }
    }

    @Override
    public void onBackPressed(){
        // The first press only shows a hint; super.onBackPressed runs only when the flag is still
        // set from an earlier press.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        CustomToast.showShort(this, getResources().getString(R.string.msgPressBack));

        // Resets the flag after 2500 ms, so two presses 3 seconds apart each just show the hint.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce=false;
            }
        }, 2500);
    }

    /***
     * TESTCONNECTION & DOWNLOAD DATA FROM SERVER
     **/
    private void callTestAndDownloadWebService() {
        // Utils.isRestWebservice picks the transport; both paths call
        // callUploadAndDownloadAllDataWebService on a positive test.
        if (Utils.isRestWebservice()) {
            callTestAndDownloadRestWebService();
        } else {
            callTestAndDownloadSoapWebService();
        }
    }

    private void callTestAndDownloadRestWebService() {
        RaLog.d(TAG, "callTestAndDownloadRestWebService");
        Utils.closeKeyboard(currentAct);

        // The callback receives this activity and a loading text; on success the response is
        // compared with the CODE_OK code, and any other answer shows a toast.
        RetrofitClient.testConnection().enqueue(new AbsRetrofitCallback<String>(this, getString(R.string.loading)) {

            @Override
            public void onSuccessResponse(String response) {
                RaLog.d(TAG, response);
                // Any other response stops the sync here, with nothing uploaded or downloaded.
                if (response.equals(ErrorCodesEnum.CODE_OK.getErrorCode())) {
                    callUploadAndDownloadAllDataWebService();
                } else {
                    CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
                }
            }
        });
    }

    private void callTestAndDownloadSoapWebService() {
        RaLog.d(TAG, "callTestAndDownloadSoapWebService");

        Utils.closeKeyboard(currentAct);

        TestConnectionWebService webService =  new TestConnectionWebService(this);
        SoapObject request;
        try {
            request = webService.createRequest();

            // The SOAP test runs through the shared taskManager; an exception while building or
            // starting the request is only logged, and no sync happens.
            taskManager.executeTask(webService, request, getResources().getString(R.string.loading),new OnAsyncTaskCompleteListener<String>() {
                @Override
                public void onTaskCompleteSuccess(String response) {
                    RaLog.d(TAG, response);

                    // The SOAP path compares against the literal "OK", while the REST path uses
                    // ErrorCodesEnum.CODE_OK.
                    if (response.equals("OK")) {
                        callUploadAndDownloadAllDataWebService();
                    } else {
                        CustomToast.showLong(getApplicationContext(), getString(R.string.CODE_TEST_CONNECTION_NOT_OK));
                    }
                }

                @Override
                public void onTaskFailed(Exception e) {
                    // Transport failures are shown through ErrorCodes, and no upload or download
                    // is started.
                    ErrorCodes.showConnectionErrorsOnTaskFail(RoutesActivity.this, e,false);
                }
            });
        } catch (Exception e) {
            RaLog.e(TAG, e.getMessage(),e);
        }
    }
}
