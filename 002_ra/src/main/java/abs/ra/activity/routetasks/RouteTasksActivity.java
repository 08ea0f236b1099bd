/*
 * Lists the route tasks for the current route's driving date and gates a button that leads on to
 * StopsActivity. onResume reloads the route and the preview flag, refills the shared task list and
 * turns the button on once the list is scrolled to the bottom and no task needs checking before
 * route start. Preview mode turns the button on straight away and shows a banner. The adapter
 * holds the same list object the activity refills, so a data-set-changed notification is enough to
 * show new rows.
 */
package abs.ra.activity.routetasks;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.StopsActivity;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.RouteTaskDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class RouteTasksActivity extends Activity {
    private RecyclerView rvRouteTasks;
    /**
     * Positive direction for canScrollVertically, meaning down.
     */
    private static final int down = 1;
    private RouteTasksAdapter routeTasksAdapter;
    private List<RouteTaskDTO> routeTaskList;
    private RouteDTO currentRoute;
    private Button btnAllTasksReviewed;
    private LinearLayout layoutBanner;
    private boolean previewMode;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_tasks);
        initViewAndData();
        initListeners();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so that changes made in another screen, such as the message
        // details, show up on return.
        currentRoute = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        previewMode = RouteAssistantApp.hasBooleanGlobalProperty("previewRouteMode");
        btnAllTasksReviewed.setText(getString(previewMode? R.string.continueRoute : R.string.txtAllTasksReviewed));
        layoutBanner.setVisibility(previewMode? View.VISIBLE : View.GONE);
        populateRecyclerView();
        enableAllTasksButton();
    }
    private void enableAllTasksButton() {
        // canScrollVertically(down) is false once the last row is visible, so outside preview mode
        // the user must reach the end of the list and no task may still need checking. This method
        // only ever enables the button; it never disables it.
        if( (!rvRouteTasks.canScrollVertically(down) && allMessagesChecked()) || previewMode){
            btnAllTasksReviewed.setEnabled(true);
        }
    }
    private void populateRecyclerView() {
        if (!previewMode) {
            // Outside preview mode the banner is GONE, so the list is pinned to the parent's top.
            RelativeLayout.LayoutParams parameters = (RelativeLayout.LayoutParams) rvRouteTasks.getLayoutParams();
            parameters.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            rvRouteTasks.setLayoutParams(parameters);
        }
        // The list object is kept and cleared rather than replaced, because the adapter holds this
        // same reference.
        if(routeTaskList == null){
            routeTaskList = new ArrayList<>();
        }else{
            routeTaskList.clear();
        }
        routeTaskList.addAll(DatabaseHelper.getInstance().getContactDBManager().getRouteTaskMessages(currentRoute.getDrivingDate()));
        if(routeTasksAdapter == null){
            routeTasksAdapter = new RouteTasksAdapter(this, routeTaskList);
            rvRouteTasks.setAdapter(routeTasksAdapter);
        }else{
            routeTasksAdapter.notifyDataSetChanged();
        }
    }
    private void initViewAndData() {
        rvRouteTasks = (RecyclerView)findViewById(R.id.rvRouteTasks);
        rvRouteTasks.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        rvRouteTasks.setLayoutManager( layoutManager );
        btnAllTasksReviewed = (Button) findViewById(R.id.btnAllTasksReviewed);
        layoutBanner = (LinearLayout) findViewById(R.id.layoutTopBanner);
    }
    private void initListeners() {
        // finish runs first, so this screen is not left on the back stack under StopsActivity; the
        // route-tasks flag is cleared only for a real review, not a preview.
        btnAllTasksReviewed.setOnClickListener((e) -> {
            finish();
            if (!previewMode){
                RouteAssistantApp.setShowRouteTasks(false);
            }
            startActivity(new Intent(getApplicationContext(), StopsActivity.class));
        });
        // Each scroll rechecks whether the bottom is reached, which is how the button becomes
        // enabled for long lists.
        rvRouteTasks.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                enableAllTasksButton();
            }
        });
    }
    private boolean allMessagesChecked() {
        // True when no task needs checking before route start, including an empty list. An empty
        // list also cannot scroll, so the button is enabled right away.
        return !routeTaskList.stream().anyMatch(routeTaskDTO -> routeTaskDTO.getContactDTO().isCheckBeforeRouteStart());
    }
}
