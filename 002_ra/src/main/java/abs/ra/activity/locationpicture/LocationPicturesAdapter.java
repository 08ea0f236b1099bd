package abs.ra.activity.locationpicture;

import abs.ra.R;
import abs.ra.dao.DeliveryPointImageDTO;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Binds the pictures of a delivery point to thumbnail cells with their description. A tap on a
 * cell is passed to the listener with the picture's position.
 */
public class LocationPicturesAdapter extends RecyclerView.Adapter<LocationPicturesAdapter.ViewHolder> {

	/** Receives the position of the tapped picture. */
	public interface OnPictureClickListener {
		void onPictureClick(int position);
	}

	/** Thumbnails are decoded at about this size in pixels. */
	private static final int THUMBNAIL_SIZE = 200;

	private final List<DeliveryPointImageDTO> pictures;
	private final OnPictureClickListener listener;

	public LocationPicturesAdapter(List<DeliveryPointImageDTO> pictures, OnPictureClickListener listener) {
		this.pictures = pictures;
		this.listener = listener;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup vg, int viewType) {
		View itemView = LayoutInflater.from(vg.getContext()).inflate(R.layout.list_location_pictures, vg, false);
		final ViewHolder holder = new ViewHolder(itemView);
		itemView.setOnClickListener(v -> {
			int position = holder.getAdapterPosition();
			if (listener != null && position != RecyclerView.NO_POSITION) {
				listener.onPictureClick(position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		DeliveryPointImageDTO picture = pictures.get(position);
		holder.imgThumbnail.setImageBitmap(decodeThumbnail(picture.getImage()));
		holder.txtDescription.setText(picture.getDescription() != null ? picture.getDescription() : "");
	}

	/**
	 * Decodes the stored bytes sub-sampled, so a list of pictures does not hold full size bitmaps.
	 */
	private Bitmap decodeThumbnail(byte[] image) {
		if (image == null || image.length == 0) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(image, 0, image.length, bounds);

		int sampleSize = 1;
		while (bounds.outWidth / (sampleSize * 2) >= THUMBNAIL_SIZE && bounds.outHeight / (sampleSize * 2) >= THUMBNAIL_SIZE) {
			sampleSize *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeByteArray(image, 0, image.length, options);
	}

	@Override
	public int getItemCount() {
		return pictures != null ? pictures.size() : 0;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {

		private ImageView imgThumbnail;
		private TextView txtDescription;

		public ViewHolder(View itemView) {
			super(itemView);
			imgThumbnail = itemView.findViewById(R.id.sc_imgLocationPicture);
			txtDescription = itemView.findViewById(R.id.sc_txtLocationPictureDescription);
		}
	}
}
