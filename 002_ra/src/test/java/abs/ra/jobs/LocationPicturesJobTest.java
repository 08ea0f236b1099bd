/*
 * Exercises the full-screen viewer of the pictures of delivery point 1101 at stop 6001. One test
 * opens the single downloaded picture, deletes it through the yes/no dialog, and checks that the
 * image row is gone, that a type 222 transaction names the file and delivery point, and that the
 * viewer finishes. The other adds a gallery picture, reopens the list so that it includes the new
 * row, and edits the description from the viewer. It then checks the new text on the page, in the
 * stored image and in the type 221 transaction.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.locationpicture.DisplayImageActivity;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Location pictures of the stop's delivery point: view one full screen, describe it, delete it. */
@RunWith(RobolectricTestRunner.class)
public class LocationPicturesJobTest extends LoggedInAtStopSupport {

    /**
     * 1101 matches the delivery point id that the delete transaction carries in the first test.
     */
    private static List<DeliveryPointImageDTO> pictures() throws Exception {
        return DatabaseHelper.getInstance().getDeliveryPointImageDBManager().getDeliveryPointImageList(1101);
    }

    /** Taps the picture of the grid and opens the full screen view it starts. */
    private static DisplayImageActivity view(LocationPicturesActivity screen, int position) {
        // Sends a real down/up touch to the row at this adapter position, so the grid's own click
        // handling starts the viewer.
        touchRow(screen.findViewById(R.id.sc_recyclerLocationPictures), position, false);
        // started asserts that the intent targets DisplayImageActivity before the screen is built
        // from it.
        return open(DisplayImageActivity.class, started(screen, DisplayImageActivity.class));
    }

    private static void clickInLatestDialog(int buttonId) {
        // Dialogs appear only after the main looper runs, so the test waits until the newest one
        // exists and is showing before clicking in it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    @Test
    public void aDownloadedPictureIsViewedAndDeleted() throws Exception {
        logInOverRest();
        atStop(5001, 6001);
        LocationPicturesActivity screen = open(LocationPicturesActivity.class, new Intent());
        // Exactly one picture is listed before anything is added: the one downloaded at login.
        assertEquals(1, ((RecyclerView) screen.findViewById(R.id.sc_recyclerLocationPictures)).getAdapter().getItemCount());

        DisplayImageActivity picture = view(screen, 0);
        // The pager's page is found by its tag, the Integer of its position, here 0.
        View page = picture.findViewById(R.id.pager).findViewWithTag(0);
        assertEquals("Back door", ((TextView) page.findViewById(R.id.txtImageDescription)).getText().toString());
        page.findViewById(R.id.layoutDelete).performClick();
        // btnY answers yes to the delete question.
        clickInLatestDialog(R.id.btnY);

        assertTrue(pictures().isEmpty());
        // string1 holds the deleted file's name and long1 the delivery point id.
        TransactionDTO deleted = transactions(222).get(0);
        assertEquals("DP1101_door.png", deleted.getString1());
        assertEquals(1101L, (long) deleted.getLong1());
        assertTrue(picture.isFinishing());
    }

    @Test
    public void aPictureAddedHereIsDescribedAgain() throws Exception {
        logInOverRest();
        atStop(5001, 6001);
        LocationPicturesActivity screen = open(LocationPicturesActivity.class, new Intent());
        // A picture picked from the gallery (the adding itself is the picture taking job's)
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The PNG bytes are registered as the content stream of the uri, so the app reads them
        // when the gallery result arrives.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Starts the image intent; the next line returns the registered uri as its result data.
        screen.openImageIntent(2);
        shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(uri));
        // OK in the description dialog saves the picture, which writes the type 221 transaction
        // awaited next.
        clickInLatestDialog(R.id.btnOk);
        waitFor(() -> transactions(221).size() == 1);
        // The screen is opened again so its list includes the added picture at position 1.
        screen = open(LocationPicturesActivity.class, new Intent());

        DisplayImageActivity picture = view(screen, 1);
        View page = picture.findViewById(R.id.pager).findViewWithTag(1);
        // The describe button must be visible on the page of a picture added on this device.
        assertEquals(View.VISIBLE, page.findViewById(R.id.btnDescription).getVisibility());
        page.findViewById(R.id.layoutDescription).performClick();
        // The latest dialog could still be an earlier one, so the wait also requires the
        // etDescription field.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.etDescription) != null
                && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etDescription)).setText("Side entrance");
        clickInLatestDialog(R.id.btnOk);

        // The new description must show on the open page without reopening it, in image row 1, and
        // in string2 of the type 221 transaction.
        assertEquals("Side entrance", ((TextView) page.findViewById(R.id.txtImageDescription)).getText().toString());
        assertEquals("Side entrance", pictures().get(1).getDescription());
        assertEquals("Side entrance", transactions(221).get(0).getString2());
    }
}
