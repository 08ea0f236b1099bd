package abs.ra.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * List of stops whose rows can be dragged to a new place while drag mode is on. A drag starts
 * with startMoveById (the screen calls it on a long click); the row is then drawn as a floating
 * copy that follows the finger, and each time it passes a neighbour row the HoverOperation swaps
 * the two stops and their numbers. The adapter must have stable ids.
 */
public class DynamicRecyclingView extends ListView {

	private static final int INVALID_ID = -1;
	private static final int INVALID_POINTER_ID = -1;
	private static final int MOVE_DURATION = 150;
	private static final int SMOOTH_SCROLL_AMOUNT_AT_EDGE = 15;

	private HoverOperation mHoverOperation;
	private boolean dragAllowed;

	private long mMobileItemId = INVALID_ID;
	private boolean mCellIsMobile;
	private BitmapDrawable mHoverCell;
	private Rect mHoverCellCurrentBounds;
	private Rect mHoverCellOriginalBounds;

	private int mDownY = -1;
	private int mLastEventY = -1;
	private int mTotalOffset;
	private int mActivePointerId = INVALID_POINTER_ID;
	private int mSmoothScrollAmountAtEdge;

	public DynamicRecyclingView(Context context) {
		super(context);
		init(context);
	}

	public DynamicRecyclingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DynamicRecyclingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mSmoothScrollAmountAtEdge = (int) (SMOOTH_SCROLL_AMOUNT_AT_EDGE * context.getResources().getDisplayMetrics().density);
	}

	public HoverOperation getmHoverOperation() {
		return mHoverOperation;
	}

	public void setHoverOperation(HoverOperation hoverOperation) {
		this.mHoverOperation = hoverOperation;
	}

	public boolean isDragAllowed() {
		return dragAllowed;
	}

	/**
	 * Turning drag mode off also drops a drag in progress.
	 */
	public void setDragAllowed(boolean dragAllowed) {
		this.dragAllowed = dragAllowed;
		if (!dragAllowed) {
			touchEventsEnded();
		}
	}

	/**
	 * Lifts the row of the given item id so it follows the finger. Does nothing outside drag mode
	 * or when the row is not on screen.
	 */
	public void startMoveById(long id) {
		if (!dragAllowed || mHoverOperation == null) {
			return;
		}
		View selectedView = getViewForId(id);
		if (selectedView == null) {
			return;
		}
		mTotalOffset = 0;
		mMobileItemId = id;
		mHoverCell = getAndAddHoverView(selectedView);
		selectedView.setVisibility(INVISIBLE);
		mCellIsMobile = true;
		if (mLastEventY != -1) {
			mDownY = mLastEventY;
		}
	}

	/**
	 * Animates the row that moved from newPosition into initialPosition (the slot the dragged row
	 * left), once the list has been laid out again after the swap.
	 */
	public void animatePositionMove(final int newPosition, final int initialPosition) {
		View switchView = getChildAt(newPosition - getFirstVisiblePosition());
		if (switchView == null) {
			return;
		}
		final int switchViewStartTop = switchView.getTop();
		final ViewTreeObserver observer = getViewTreeObserver();
		observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				observer.removeOnPreDrawListener(this);
				updateRowVisibility();
				View movedView = getChildAt(initialPosition - getFirstVisiblePosition());
				if (movedView != null) {
					movedView.setTranslationY(switchViewStartTop - movedView.getTop());
					movedView.animate().setDuration(MOVE_DURATION).translationY(0);
				}
				return true;
			}
		});
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHoverCell != null) {
			mHoverCell.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mDownY = (int) event.getY();
				mLastEventY = mDownY;
				mActivePointerId = event.getPointerId(0);
				break;
			case MotionEvent.ACTION_MOVE:
				if (mActivePointerId == INVALID_POINTER_ID) {
					break;
				}
				int pointerIndex = event.findPointerIndex(mActivePointerId);
				if (pointerIndex < 0) {
					break;
				}
				mLastEventY = (int) event.getY(pointerIndex);
				if (mCellIsMobile) {
					int deltaY = mLastEventY - mDownY;
					mHoverCellCurrentBounds.offsetTo(mHoverCellOriginalBounds.left,
							mHoverCellOriginalBounds.top + deltaY + mTotalOffset);
					mHoverCell.setBounds(mHoverCellCurrentBounds);
					invalidate();
					handleCellSwitch();
					handleMobileCellScroll();
					// The list itself must not scroll or select while a row is dragged.
					return false;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				touchEventsEnded();
				mActivePointerId = INVALID_POINTER_ID;
				break;
			case MotionEvent.ACTION_POINTER_UP:
				int index = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				if (event.getPointerId(index) == mActivePointerId) {
					touchEventsEnded();
					mActivePointerId = INVALID_POINTER_ID;
				}
				break;
			default:
				break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Swaps the dragged row with the row above or below once the floating copy has passed that
	 * row's middle.
	 */
	private void handleCellSwitch() {
		int deltaY = mLastEventY - mDownY;
		int deltaYTotal = mHoverCellOriginalBounds.top + mTotalOffset + deltaY;

		View mobileView = getViewForId(mMobileItemId);
		if (mobileView == null) {
			return;
		}
		int mobilePosition = getPositionForView(mobileView);
		View belowView = getChildAt(mobilePosition + 1 - getFirstVisiblePosition());
		View aboveView = getChildAt(mobilePosition - 1 - getFirstVisiblePosition());

		boolean isBelow = belowView != null && mobilePosition + 1 < getCount()
				&& deltaYTotal > belowView.getTop() - mobileView.getHeight() / 2;
		boolean isAbove = aboveView != null && mobilePosition - 1 >= 0
				&& deltaYTotal < aboveView.getTop() + aboveView.getHeight() / 2;

		if (isBelow || isAbove) {
			View switchView = isBelow ? belowView : aboveView;
			int switchPosition = isBelow ? mobilePosition + 1 : mobilePosition - 1;

			Rect initialRect = new Rect(mobileView.getLeft(), mobileView.getTop(), mobileView.getRight(), mobileView.getBottom());
			Rect newRect = new Rect(switchView.getLeft(), switchView.getTop(), switchView.getRight(), switchView.getBottom());

			mHoverOperation.hoverPosition(this, mMobileItemId, mobilePosition, switchPosition, initialRect, newRect);

			// The swap moved the floating row's anchor by one row; the offset keeps the copy
			// under the finger.
			mDownY = mLastEventY;
			mTotalOffset += deltaY;
		}
	}

	/**
	 * Scrolls the list while the floating row is held at its top or bottom edge.
	 */
	private void handleMobileCellScroll() {
		int height = getHeight();
		int hoverViewTop = mHoverCellCurrentBounds.top;
		int hoverHeight = mHoverCellCurrentBounds.height();
		if (hoverViewTop <= 0 && computeVerticalScrollOffset() > 0) {
			smoothScrollBy(-mSmoothScrollAmountAtEdge, 0);
		} else if (hoverViewTop + hoverHeight >= height
				&& computeVerticalScrollOffset() + computeVerticalScrollExtent() < computeVerticalScrollRange()) {
			smoothScrollBy(mSmoothScrollAmountAtEdge, 0);
		}
	}

	/**
	 * Drops the floating row and shows the real row again.
	 */
	private void touchEventsEnded() {
		if (mCellIsMobile) {
			View mobileView = getViewForId(mMobileItemId);
			if (mobileView != null) {
				mobileView.setVisibility(VISIBLE);
			}
		}
		mCellIsMobile = false;
		mMobileItemId = INVALID_ID;
		mHoverCell = null;
		mTotalOffset = 0;
		updateRowVisibility();
		invalidate();
	}

	/**
	 * Rows are recycled, so after a rebind only the row of the dragged item stays hidden.
	 */
	private void updateRowVisibility() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int position = getFirstVisiblePosition() + i;
			ListAdapter adapter = getAdapter();
			boolean isMobile = mCellIsMobile && adapter != null && position < adapter.getCount()
					&& adapter.getItemId(position) == mMobileItemId;
			child.setVisibility(isMobile ? INVISIBLE : VISIBLE);
		}
	}

	private BitmapDrawable getAndAddHoverView(View v) {
		int w = v.getWidth();
		int h = v.getHeight();
		int top = v.getTop();
		int left = v.getLeft();

		Bitmap bitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);

		BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
		mHoverCellOriginalBounds = new Rect(left, top, left + w, top + h);
		mHoverCellCurrentBounds = new Rect(mHoverCellOriginalBounds);
		drawable.setBounds(mHoverCellCurrentBounds);
		return drawable;
	}

	private View getViewForId(long itemId) {
		int firstVisiblePosition = getFirstVisiblePosition();
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			return null;
		}
		for (int i = 0; i < getChildCount(); i++) {
			int position = firstVisiblePosition + i;
			if (position < adapter.getCount() && adapter.getItemId(position) == itemId) {
				return getChildAt(i);
			}
		}
		return null;
	}
}
