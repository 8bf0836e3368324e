package ru.dordevia.pdfreader.adapter.asymmetric;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A ListView whose rows are packed by an AsymmetricGridViewAdapter. Its width is split into
 * requestedColumnCount column units, and item spans are counted in those units.
 */
public class AsymmetricGridView extends ListView {

    public int requestedColumnCount;
    /**
     * Set by the adapter while it rebuilds rows: the cells then get no touches.
     */
    public boolean viewModifying;
    /**
     * Set by the adapter while rows move: the list then does not scroll.
     */
    public boolean viewScrolling;
    private int requestedHorizontalSpacing;
    private boolean debugging;

    public AsymmetricGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRequestedColumnCount(int requestedColumnCount) {
        this.requestedColumnCount = requestedColumnCount;
    }

    public void setRequestedHorizontalSpacing(int spacing) {
        this.requestedHorizontalSpacing = spacing;
    }

    public int getRequestedHorizontalSpacing() {
        return requestedHorizontalSpacing;
    }

    public int getNumColumns() {
        return requestedColumnCount;
    }

    /**
     * The width of one column unit in pixels. A width of 1080 with 36 columns and no spacing gives
     * 30.
     */
    public int getColumnWidth() {
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        return (width - (requestedColumnCount - 1) * requestedHorizontalSpacing) / requestedColumnCount;
    }

    public void setDebugging(boolean debugging) {
        this.debugging = debugging;
    }

    public boolean isDebugging() {
        return debugging;
    }

    /**
     * Items keep their order: a row ends at the first item that does not fit.
     */
    public boolean isAllowReordering() {
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return viewModifying || (!viewScrolling && super.onInterceptTouchEvent(ev));
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return viewScrolling || super.onTouchEvent(ev);
    }
}
