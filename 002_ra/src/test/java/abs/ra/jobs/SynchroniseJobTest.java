/*
 * Runs one round trip with the back office over REST and over SOAP, sharing the same flow. Each
 * run logs in and waits until two routes are exported, then marks stop 6001 of route 5001
 * undeliverable on its details screen. It then synchronises from the routes list. Once route 5001
 * comes back under a new local id, it checks that exactly one upload was sent over the chosen
 * protocol with the 202 transaction for stop 6001. It also checks that the downloaded stop is
 * undeliverable and that the delivery point images match the server's.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.activity.RoutesActivity;
import abs.ra.activity.StopDetailsActivity;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.UndeliverableStopDialog;

import android.content.Intent;
import android.widget.ListView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Synchronise from the routes list: what the driver recorded goes up, the routes come down again. */
@RunWith(RobolectricTestRunner.class)
public class SynchroniseJobTest extends JobTestSupport {

    @Test
    public void synchroniseOverRestUploadsWhatWasRecordedAndDownloadsAgain() throws Exception {
        synchronise(true);
    }

    @Test
    public void synchroniseOverSoapUploadsWhatWasRecordedAndDownloadsAgain() throws Exception {
        synchronise(false);
    }

    private void synchronise(boolean rest) throws Exception {
        startBackOffice(rest);
        Intent toRoutes = logIn(USER, PASSWORD);
        // Waits until both routes are exported, so the route and stop looked up below have already
        // been saved locally.
        waitFor(() -> server.getExportedRouteIds().size() == 2);

        // the driver marks stop 6001 of route 5001 undeliverable on its details screen
        RouteDTO route = DatabaseHelper.getInstance().getRouteDbMgr().queryForEq("originalRouteID", 5001L).get(0);
        StopDTO stop = DatabaseHelper.getInstance().getStopDbMgr().queryForEq("original_id", 6001L).get(0);
        // The details screen works on the current route and stop set here, so both must be set
        // before it opens.
        RouteAssistantApp.setCurrentRouteID(route.getId());
        RouteAssistantApp.setCurrentStopID(stop.getId());
        StopDetailsActivity details = open(StopDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StopDetailsActivity.class));
        shadowOf(details).clickMenuItem(R.id.action_undeliverable);
        // Runs the pending fragment transaction, so the dialog can be found by its tag right away.
        details.getFragmentManager().executePendingTransactions();
        UndeliverableStopDialog undeliverable = (UndeliverableStopDialog) details.getFragmentManager().findFragmentByTag("Undeliverable");
        // The dialog's OK starts out disabled, so the test waits until it is enabled before
        // pressing it.
        waitFor(() -> undeliverable.getView().findViewById(R.id.btnOK).isEnabled());
        undeliverable.getView().findViewById(R.id.btnOK).performClick();

        // Reuses the intent returned by the login to open the routes list.
        RoutesActivity routes = open(RoutesActivity.class, toRoutes);
        shadowOf(routes).clickMenuItem(R.id.action_synchronise);
        // the list shows route 5001 saved anew once the download that follows the upload is saved
        ListView list = routes.findViewById(R.id.listRoute);
        // The route's local id taken earlier no longer matches once route 5001 is saved again by
        // the download that follows the upload.
        waitFor(() -> IntStream.range(0, list.getAdapter().getCount()).mapToObj(i -> (RouteDTO) list.getAdapter().getItem(i))
                .anyMatch(r -> r.getOriginalRouteID() == 5001L && r.getId() != route.getId()));

        assertEquals(1, server.getUploads().size());
        assertEquals(rest ? "REST" : "SOAP", server.getUploads().get(0).get("protocol").getAsString());
        JsonObject uploaded = server.getUploadedTransactions().get(0);
        assertEquals("202", uploaded.get("type").getAsString());
        assertEquals("6001", uploaded.get("sID").getAsString());
        // the download again brings the stop as the back office stored it: undeliverable
        RouteDTO downloaded = DatabaseHelper.getInstance().getRouteDbMgr().getRouteControlInDBWithOriginalID(5001L);
        // A status of 2 shows the stop comes back from the back office as it was marked,
        // undeliverable.
        assertEquals(2, downloaded.getStops().stream().filter(s -> s.getOriginal_id() == 6001L).findFirst().get().getStatus());
        // the delivery point images, synchronised between upload and download, are the back office's
        assertEquals(server.getDeliveryPointImages().stream().map(i -> i.get("DPI").getAsLong()).collect(Collectors.toList()),
                DatabaseHelper.getInstance().getDeliveryPointImageDBManager().queryForAll().stream()
                        .map(DeliveryPointImageDTO::getDeliveryPointImageId).collect(Collectors.toList()));
    }
}
