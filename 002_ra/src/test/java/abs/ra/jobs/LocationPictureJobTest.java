/*
 * Drives the location-pictures screen through taking one camera photo for stop 6001 after a REST
 * login. The test taps add, picks the camera in the "ImagePicker" dialog, feeds a bitmap back as
 * the camera result, types a description in the "Image Description" dialog and confirms. It then
 * reads the delivery point's images back from the database and decodes only the stored picture's
 * bounds to check its width, format and byte size, and checks for a single type 221 transaction.
 */
package abs.ra.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import abs.ra.R;
import abs.ra.activity.locationpicture.LocationPicturesActivity;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.StopDTO;
import abs.ra.db.DatabaseHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Location pictures: a picture taken for the stop is compressed and stored with its upload transaction. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocationPictureJobTest extends ReaderAndStopSupport {

    /**
     * DialogFragment.show commits its fragment transaction asynchronously, so the main looper is
     * idled first; without that, findFragmentByTag would still return null.
     */
    private static DialogFragment dialog(LocationPicturesActivity screen, String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Queries the database on every call, so the waitFor condition below sees rows as they are
     * written.
     */
    private static List<DeliveryPointImageDTO> pictures(StopDTO stop) {
        return DatabaseHelper.getInstance().getDeliveryPointImageDBManager().getDeliveryPointImageList(stop.getDeliveryPointID());
    }

    @Test
    public void takenPictureIsCompressedAndStored() throws Exception {
        startBackOffice(true);
        logIn(USER, PASSWORD);
        StopDTO stop = goToStop(6001);
        // Granted before the screen opens, because the test expects the camera button to start the
        // capture intent directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        LocationPicturesActivity screen = open(LocationPicturesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocationPicturesActivity.class));

        screen.findViewById(R.id.sc_btnLocationPicturesAdd).performClick();
        dialog(screen, "ImagePicker").getView().findViewById(R.id.btnCamera).performClick();
        // The capture intent the screen started for a result; receiveResult below hands the result
        // back through the same request.
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The stored width of 612 asserted below is half of this 1224-pixel source width.
        Bitmap photo = Bitmap.createBitmap(1224, 1632, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xff3366cc);
        // "data" is the extra in which ACTION_IMAGE_CAPTURE returns its bitmap when no output file
        // is given.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));

        DialogFragment description = dialog(screen, "Image Description");
        ((EditText) description.getView().findViewById(R.id.etDescription)).setText("Back door, left");
        description.getView().findViewById(R.id.btnOk).performClick();

        // Two rows means the delivery point already had one picture, so the one just taken is at
        // index 1.
        waitFor(() -> pictures(stop).size() == 2);
        DeliveryPointImageDTO taken = pictures(stop).get(1);
        assertEquals("Back door, left", taken.getDescription());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // With inJustDecodeBounds the decoder fills only the size and MIME type and allocates no
        // pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(taken.getImage(), 0, taken.getImage().length, bounds);
        assertEquals(612, bounds.outWidth);
        assertEquals("image/webp", bounds.outMimeType);
        assertTrue(taken.getImage().length <= 50_000);
        assertEquals(1, DatabaseHelper.getInstance().getTransactionDBManager().getAllStopTransactionsByType(221).size());
    }
}
