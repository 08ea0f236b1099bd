package abs.ra.activity;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener that turns taps and long presses on a RecyclerView row into item clicks with the
 * row's adapter position. Add it with RecyclerView.addOnItemTouchListener.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

	/**
	 * Receives the tapped or long pressed row and its adapter position.
	 */
	public interface OnItemClickListener {
		void onItemClick(View view, int position);

		void onItemLongPress(View childView, int position);
	}

	private final OnItemClickListener listener;
	private final GestureDetector gestureDetector;
	private RecyclerView recyclerView;

	public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
		this.listener = listener;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// The long press is reported from the detector, since no up event ends it here.
				if (recyclerView == null) {
					return;
				}
				View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
				if (childView != null && RecyclerItemClickListener.this.listener != null) {
					int position = recyclerView.getChildAdapterPosition(childView);
					if (position != RecyclerView.NO_POSITION) {
						RecyclerItemClickListener.this.listener.onItemLongPress(childView, position);
					}
				}
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
		recyclerView = view;
		View childView = view.findChildViewUnder(e.getX(), e.getY());
		// A tap on a row is consumed here so the row's own children do not see it as well.
		if (childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
			int position = view.getChildAdapterPosition(childView);
			if (position != RecyclerView.NO_POSITION) {
				listener.onItemClick(childView, position);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent motionEvent) {
	}

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
	}
}
