package it.sephiroth.android.library.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListAdapter;

/**
 * Stand-in for the HListView library's horizontal list, with only what the app uses. Its children
 * are the adapter's item views of the positions in sight, laid out left to right from the first
 * of them; a drag scrolls them, a tap on one tells the item click listener.
 */
public class HListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	/** The adapter position of the first child, and that child's left edge. */
	private int firstPosition;
	private int firstLeft;

	private final int touchSlop;
	private float downX;
	private float lastX;
	private boolean dragging;

	public HListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
		removeAllViewsInLayout();
		firstPosition = 0;
		firstLeft = 0;
		requestLayout();
	}

	/** Shows the item at position at the left edge. */
	public void setSelection(int position) {
		smoothScrollToPositionFromLeft(position, 0);
	}

	/** Shows the item at position with its left edge offset pixels from the list's left edge. */
	public void smoothScrollToPositionFromLeft(int position, int offset) {
		// The jump is immediate, with no animation, unlike the library's
		// smoothScrollToPositionFromLeft, which scrolls there over time.
		int index = position - firstPosition;
		if (index >= 0 && index < getChildCount()) {
			firstLeft = offset - widthBefore(index);
		} else {
			removeAllViewsInLayout();
			firstPosition = position;
			firstLeft = offset;
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			measureItem(getChildAt(i));
		}
		fill();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				firstLeft += (int) (event.getX() - lastX);
				lastX = event.getX();
				fill();
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Lifting the finger after a drag just stops the list here; the library's list would
			// fling on at the finger's speed.
			if (!dragging) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (event.getX() >= child.getLeft() && event.getX() < child.getRight()) {
						int position = firstPosition + i;
						performItemClick(child, position, adapter.getItemId(position));
						break;
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Adds the item views that come into sight, drops those out of it and lays them out. The
	 * items keep to the list: no gap is left before the first item, nor after the last when
	 * there are more items than fit.
	 */
	private void fill() {
		int count = adapter == null ? 0 : adapter.getCount();
		if (count == 0) {
			removeAllViewsInLayout();
			return;
		}
		if (firstPosition >= count || firstPosition < 0) {
			removeAllViewsInLayout();
			firstPosition = Math.max(0, Math.min(firstPosition, count - 1));
		}
		if (getChildCount() == 0) {
			addItem(firstPosition, -1);
		}
		fillLeft();
		int right = firstLeft + widthBefore(getChildCount());
		while (right < getWidth() && firstPosition + getChildCount() < count) {
			right += addItem(firstPosition + getChildCount(), -1).getMeasuredWidth();
		}
		if (right < getWidth()) {
			firstLeft += getWidth() - right;
			fillLeft();
		}
		while (getChildCount() > 1 && firstLeft + getChildAt(0).getMeasuredWidth() <= 0) {
			firstLeft += getChildAt(0).getMeasuredWidth();
			removeViewInLayout(getChildAt(0));
			firstPosition++;
		}
		while (getChildCount() > 1 && firstLeft + widthBefore(getChildCount() - 1) >= getWidth()) {
			removeViewInLayout(getChildAt(getChildCount() - 1));
		}
		int left = firstLeft;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int top = getPaddingTop();
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
	}

	/** Adds items before the first while there is room, then closes any gap before item 0. */
	private void fillLeft() {
		while (firstLeft > 0 && firstPosition > 0) {
			firstPosition--;
			firstLeft -= addItem(firstPosition, 0).getMeasuredWidth();
		}
		if (firstPosition == 0 && firstLeft > 0) {
			firstLeft = 0;
		}
	}

	/** The summed widths of the children before index. */
	private int widthBefore(int index) {
		int width = 0;
		for (int i = 0; i < index; i++) {
			width += getChildAt(i).getMeasuredWidth();
		}
		return width;
	}

	private View addItem(int position, int index) {
		// A new view is asked for every time, with null as convertView; the library's list hands
		// recycled views back to getView.
		View child = adapter.getView(position, null, this);
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = generateDefaultLayoutParams();
		}
		addViewInLayout(child, index, params, true);
		measureItem(child);
		return child;
	}

	/** Measures a child at its own width and at most the list's height. */
	private void measureItem(View child) {
		LayoutParams params = child.getLayoutParams();
		int widthSpec = params.width >= 0
				? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int heightSpec = getChildMeasureSpec(
				MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY),
				getPaddingTop() + getPaddingBottom(), params.height);
		child.measure(widthSpec, heightSpec);
	}
}
