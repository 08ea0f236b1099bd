/*
 * Builds one page per delivery point image for a ViewPager by inflating a layout, decoding the
 * stored bytes into a zoomable image and showing the description when one exists. Each page is
 * tagged with its position so the activity can find the visible page. Taps on a page's delete or
 * description area call back into DisplayImageActivity, which the casts require as the host. The
 * view fields are reassigned on each instantiateItem call, so they refer to the page built last.
 * initViews must run before initData and initListeners, which read those fields.
 */
package abs.ra.activity.locationpicture;

import abs.ra.R;
import abs.ra.customviews.TouchImageView;
import abs.ra.dao.DeliveryPointImageDTO;
import abs.ra.fragment.ImageDescriptionDialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

import java.util.List;
import java.util.Objects;

public class DisplayImageAdapter extends PagerAdapter {

    private FragmentActivity activity;

    private List<DeliveryPointImageDTO> deliveryPointImageList;

    /**
     * Package-visible and replaced on each instantiateItem, so it holds the page inflated last.
     */
    View viewLayout;

    private TextView txtDescription;
    private TextView txtImageDescription;
    private AppCompatImageButton btnDescription;
    private LinearLayout layoutDelete;
    private LinearLayout layoutDescription;

    /**
     * Image of the page instantiated last; it is set in initViews and read by initData.
     */
    private DeliveryPointImageDTO currentDpImage;

    public DisplayImageAdapter(FragmentActivity activity, List<DeliveryPointImageDTO> deliveryPointImageList) {
        this.activity = activity;
        this.deliveryPointImageList = deliveryPointImageList;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the page view itself as its key, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public int getCount() {
        return deliveryPointImageList.size();
    }

    public DeliveryPointImageDTO getItem(int position) {
        // Positions at or past the end give null: for a list of 3, getItem(3) returns null, while
        // a negative position throws.
        if (deliveryPointImageList.size() > position) {
            return deliveryPointImageList.get(position);
        }

        return null;
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        viewLayout = Objects.requireNonNull(layoutInflater).inflate(R.layout.adapter_display_image, container, false);

        // This Integer tag is what DisplayImageActivity matches with findViewWithTag and the
        // pager's current item.
        viewLayout.setTag(position);

        initViews(viewLayout, position);
        initData();
        initListeners();

        // The page must be added to the container here, because PagerAdapter leaves adding the
        // view to instantiateItem.
        container.addView(viewLayout);

        return viewLayout;
    }

    private void initListeners() {
        // Both listeners act on the activity's current image rather than on the page that was
        // built, so they follow whatever image the pager shows.
        layoutDescription.setOnClickListener(view -> actionEditDescription());
        layoutDelete.setOnClickListener(view -> {
            DisplayImageActivity displayImageActivity = ((DisplayImageActivity) activity);
            displayImageActivity.showDeleteQuestion();
        });
    }

    private void actionEditDescription() {
        // The description dialog opens only for images whose delivery point image ID is -1, the
        // same case in which initData shows the description button. Otherwise the tap does
        // nothing.
        if (((DisplayImageActivity) activity).getCurrentDeliveryPointImage().getDeliveryPointImageId() == -1) {
            FragmentManager fm = activity.getSupportFragmentManager();
            ImageDescriptionDialog imageDescriptionDialog = new ImageDescriptionDialog();
            Bundle bundle = new Bundle();
            bundle.putBoolean("EDIT_MODE", true);
            imageDescriptionDialog.setArguments(bundle);
            imageDescriptionDialog.show(fm, "Image Description");
        }
    }

    private void initViews(View viewLayout, int position) {
        txtDescription = viewLayout.findViewById(R.id.txtDescription);
        txtImageDescription = viewLayout.findViewById(R.id.txtImageDescription);
        btnDescription = viewLayout.findViewById(R.id.btnDescription);
        layoutDelete = viewLayout.findViewById(R.id.layoutDelete);
        layoutDescription = viewLayout.findViewById(R.id.layoutDescription);

        TouchImageView imageView = viewLayout.findViewById(R.id.ivDisplayedImage);
        // Allows zooming up to ten times.
        imageView.setMaxZoom(10f);
        setImage(position, imageView);

        currentDpImage = deliveryPointImageList.get(position);
    }

    private void initData() {
        // The label and the text are shown only for a non-null, non-empty description. GONE
        // removes them from the layout rather than leaving blank space.
        if (currentDpImage.getDescription() != null && !currentDpImage.getDescription().isEmpty()) {
            txtDescription.setVisibility(View.VISIBLE);
            txtImageDescription.setVisibility(View.VISIBLE);
            txtImageDescription.setText(currentDpImage.getDescription());
        } else {
            txtDescription.setVisibility(View.GONE);
            txtImageDescription.setVisibility(View.GONE);
        }

        btnDescription.setVisibility(currentDpImage.getDeliveryPointImageId() != -1 ? View.GONE : View.VISIBLE);
    }

    private void setImage(int position, TouchImageView imageView) {
        byte[] imageBytes = deliveryPointImageList.get(position).getImage();
        // decodeByteArray returns null for bytes it cannot decode, which leaves the image view
        // empty. Null bytes throw at the length access.
        Bitmap image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        imageView.setImageBitmap(image);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast needs the page layout's root to be a RelativeLayout, or it throws
        // ClassCastException.
        container.removeView((RelativeLayout) object);
    }

    public List<DeliveryPointImageDTO> getDeliveryPointImageList() {
        // Returns the stored list itself, so the activity's removals change what getCount and
        // getItem see.
        return deliveryPointImageList;
    }
}
