/*
 * Shows the delivery point images in a swipeable pager, starting at the position passed in the
 * intent, and lets the user edit an image's description or delete it. Each change is written to
 * the image store and mirrored in transaction records. A description edit updates the image row
 * and its add-image transaction. A delete records a new type 222 transaction, removes the image
 * row and its add-image transaction, then closes the screen. The pager and adapter fields are set
 * in onCreate, and every other method relies on them.
 */
package abs.ra.activity.locationpicture;

import abs.ra.R;
import abs.ra.RouteAssistantApp;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.dao.MobileDeviceDataDTO;
import abs.ra.dao.RouteDTO;
import abs.ra.dao.StopDTO;
import abs.ra.dao.TransactionDTO;
import abs.ra.db.DatabaseHelper;
import abs.ra.fragment.QuestionYesNoDialog;
import abs.ra.util.ABSDateUtils;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

public class DisplayImageActivity extends FragmentActivity implements QuestionYesNoDialog.QuestionYesNoDialogListener {

    private ViewPager viewPager;

    private DisplayImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_display_image);

        viewPager = findViewById(R.id.pager);

        // Defaults to the first page (0) when the caller passes no position.
        int imagePosition = getIntent().getIntExtra("imagePosition", 0);
        setImageAdapter(viewPager, imagePosition);
    }

    private void setImageAdapter(ViewPager viewPager, int imagePosition) {
        // The adapter keeps the list it is given, so removals made through the adapter change that
        // same list.
        adapter = new DisplayImageAdapter(this, RouteAssistantApp.getDeliveryPointImageList());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(imagePosition);
    }

    public void updateDescription(String description) {
        // The adapter tags each page with its position, so the current item's index finds the
        // visible page's view.
        View view = viewPager.findViewWithTag(viewPager.getCurrentItem());
        TextView txtImageDescription = view.findViewById(R.id.txtImageDescription);
        txtImageDescription.setText(description);

        DeliveryPointImageDTO deliveryPointImage = getCurrentDeliveryPointImage();
        deliveryPointImage.setDescription(description);

        DatabaseHelper.getInstance().getDeliveryPointImageDBManager().update(deliveryPointImage);

        // The add-image transaction is looked up from the just-updated image, and its second
        // string field is set to the same description as the image row and the on-screen text.
        TransactionDTO addDeliveryImageTransaction = DatabaseHelper.getInstance().getTransactionDBManager().getAddDeliveryImageTransaction(deliveryPointImage);
        addDeliveryImageTransaction.setString2(description);
        DatabaseHelper.getInstance().getTransactionDBManager().update(addDeliveryImageTransaction);
    }


    public void showDeleteQuestion() {
        FragmentManager fragmentMan = getFragmentManager();
        QuestionYesNoDialog qd = new QuestionYesNoDialog();
        Bundle args = new Bundle();
        args.putString("PARAM_TITLE", getResources().getString(R.string.titleWarning));
        args.putString("PARAM_MESSAGE", getResources().getString(R.string.deletePicture));
        qd.setArguments(args);
        // The dialog answers through actionYes or actionNo, since this activity implements its
        // listener.
        qd.show(fragmentMan, getResources().getString(R.string.deletePicture));
    }

    public void deleteImage() {
        // The delete transaction is built first because it copies the image bytes, name and
        // description from the current image. removeCurrentView runs last because it drops the
        // image from the list, after which the current position would point at another image.
        createDeliveryImageDeleteTransaction(getCurrentDeliveryPointImage());

        DatabaseHelper.getInstance().getDeliveryPointImageDBManager().deleteById(getCurrentDeliveryPointImage().getId());

        // The deleted image is still in the adapter's list at this point, so its delivery point
        // and name can still be read for the lookup.
        TransactionDTO addDeliveryImageTransaction = DatabaseHelper.getInstance().getTransactionDBManager().
                                getDeliveryPointImageTransaction(getCurrentDeliveryPointImage().getDeliveryPoint().getDeliveryPointID(), getCurrentDeliveryPointImage().getImageName() );
        // An add-image transaction may not exist for this image, so only a found one is deleted.
        if(addDeliveryImageTransaction != null) {
            DatabaseHelper.getInstance().getTransactionDBManager().delete(addDeliveryImageTransaction);
        }

        removeCurrentView();
    }

    public void removeCurrentView() {
        // Removes the item at the current position from the adapter's list. getItem returns null
        // past the end, and removing null leaves the list unchanged.
        adapter.getDeliveryPointImageList().remove(adapter.getItem(viewPager.getCurrentItem()));

        View currentView = viewPager.findViewWithTag(viewPager.getCurrentItem());
        viewPager.removeView(currentView);
        adapter.notifyDataSetChanged();

        // The screen closes after each delete, so the pager is not shown again with the remaining
        // images.
        finish();
    }

    public DeliveryPointImageDTO getCurrentDeliveryPointImage() {
        // Relies on the pager position matching the list index, which holds because the adapter
        // builds each page from the list entry at that position.
        return adapter.getItem(viewPager.getCurrentItem());
    }

    @Override
    public void actionYes() {
        deleteImage();
    }

    @Override
    public void actionNo() {

    }

    private void createDeliveryImageDeleteTransaction(DeliveryPointImageDTO deliveryPointImage) {
        // Both rows must exist for the app's current route and stop IDs, since their getters are
        // called below without a null check.
        RouteDTO routeDto = DatabaseHelper.getInstance().getRouteDbMgr().queryForId(RouteAssistantApp.getCurrentRouteID());
        StopDTO stopDto = DatabaseHelper.getInstance().getStopDbMgr().queryForId(RouteAssistantApp.getCurrentStopID());

        TransactionDTO newTransaction = new TransactionDTO();
        // The record stores the original route and stop IDs, the stop's customer and delivery
        // point, and the image bytes, name and description. It also records the device, the user
        // and the local creation time.
        newTransaction.setType(222);
        newTransaction.setRouteDto(routeDto);
        newTransaction.setRouteID(routeDto.getOriginalRouteID());
        newTransaction.setStopDto(stopDto);
        newTransaction.setStopID(stopDto.getOriginal_id());
        newTransaction.setCustomerID(stopDto.getCustomerID());
        newTransaction.setStatus(1);
        newTransaction.setImage1(deliveryPointImage.getImage());
        newTransaction.setLong1(stopDto.getDeliveryPointID());
        newTransaction.setString1(deliveryPointImage.getImageName());
        newTransaction.setString2(deliveryPointImage.getDescription());

        newTransaction.setMobileDeviceData(new MobileDeviceDataDTO(RouteAssistantApp.getCurrentMobileDeviceID()));
        newTransaction.setSystemUserID(RouteAssistantApp.getCurrentSystemUserID());
        newTransaction.setCreationTimestamp(ABSDateUtils.getLocalDateTimeLong());

        DatabaseHelper.getInstance().getTransactionDBManager().create(newTransaction);
    }
}
