/*
 * Packs items with differing row and column spans into grid rows and shows each row as one
 * ListView item. calculateItemsForRow fills one row greedily by area, calculateItemsPerRow repeats
 * that until the list is used up, and ProcessRowsTask runs it off the calling thread and merges
 * the resulting RowInfo objects into itemsPerRow according to modifyMode. getView turns a row into
 * a horizontal layout of vertical column layouts, stacking items in each column until its height
 * in row-span units is used. Item views and column layouts are recycled through two pools, which
 * findOrInitializeLayout refills whenever a row layout is reused. The list's viewModifying and
 * viewScrolling flags are raised while packing runs and lowered when the results are applied.
 */
package ru.dordevia.pdfreader.adapter.asymmetric;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import ru.dordevia.lifetools.adapter.MultiplyBaseDelegateAdapter;
import ru.dordevia.lifetools.interfaces.DelegateAdapter;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.data.AsymmetricItem;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.light.R;

@SuppressLint("UseSparseArrays")
public abstract class AsymmetricGridViewAdapter<T extends AsymmetricItem> extends MultiplyBaseDelegateAdapter<T> implements AsymmetricGridViewAdapterContract {

    protected static final String TAG = "AsymmetricGridViewAdapter";

    /**
     * Maps row index to packed row. getCount returns its size, so ListView positions here are row
     * indices, not item indices; rows are added under key getRowCount(), which keeps keys 0..n-1
     * as long as no key is missing.
     */
    public Map<Integer, RowInfo<T>> itemsPerRow = new HashMap<Integer, RowInfo<T>>();
    /**
     * Snapshots filled by savePreviousItemsState before items or rows are cleared or appended.
     */
    protected Map<Integer, RowInfo<T>> oldItemsPerRow = new HashMap<Integer, RowInfo<T>>();
    protected List<T> oldItems = new ArrayList<T>();
    protected final AsymmetricGridView listView;
    /**
     * The latest packing task; recalculateItemsPerRow and clearAdapter ask it to cancel before
     * starting over or clearing.
     */
    private ProcessRowsTask asyncTask;
    /**
     * Item views detached from recycled rows, searched in getView for a view already bound to the
     * same item.
     */
    protected ViewPool<View> viewPool = new ViewPool<View>();
    /**
     * Scratch stack for the pool search in getView; it is emptied back into viewPool right after
     * each search, so it holds nothing between calls.
     */
    protected Stack<View> stackFromPool = new Stack<View>();
    /**
     * Column layouts detached from recycled rows, built with LinearLayoutPoolObjectFactory in the
     * constructor.
     */
    protected ViewPool<IcsLinearLayout> linearLayoutPool;

    /**
     * needUpAnimation and animationSize start as true and 0, and animationStopped resets them to
     * false and 0.
     */
    protected boolean needUpAnimation;
    protected int animationSize;
    /**
     * Milliseconds read from a resource; setStopAnimatedAfterTime waits this long plus its
     * argument.
     */
    protected int animationTime;

    /**
     * One of the contract's mode constants; ProcessRowsTask.onPostExecute reads it to decide
     * whether new rows replace or follow the existing ones.
     */
    protected int modifyMode;


    protected IAsymmetricAdapterListener adapterListener;

    @SuppressLint("NewApi")
    public AsymmetricGridViewAdapter(Context context, SparseArray<DelegateAdapter> delegateAdapterSparseArray, AsymmetricGridView listView, List<T> items, IAsymmetricAdapterListener listener) {
        super(context, delegateAdapterSparseArray);
        this.listView = listView;
        // Keeps the caller's list itself, not a copy, so setItems, appendItems and clearAdapter
        // change that list too.
        this.items = items;
        linearLayoutPool = new ViewPool<IcsLinearLayout>(new LinearLayoutPoolObjectFactory(context));
        this.adapterListener = listener;
        needUpAnimation = true;
        animationSize = 0;
        animationTime = context.getResources().getInteger(R.integer.animation_final_time);
        modifyMode = NO_MODE;
    }

    protected int getRowHeight(AsymmetricItem item) {
        return getRowHeight(item.getRowSpan());
    }

    /**
     * The id is the row index, so it changes whenever rows are repacked.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Height in pixels for a span counted in square cells: rowSpan cells of column width plus the
     * dividers between them, e.g. width 100, divider 4, span 2 gives 100*2+4 = 204.
     */
    protected int getRowHeight(int rowSpan) {
        int rowHeight = listView.getColumnWidth() * rowSpan;
        int dividers = ((rowSpan - 1) * listView.getDividerHeight());
        rowHeight += dividers;
        return rowHeight;
    }

    protected int getRowWidth(AsymmetricItem item) {
        return getRowWidth(item.getColumnSpan());
    }

    /**
     * Width in pixels for columnSpan cells plus the horizontal spacing between them, capped at the
     * screen width; e.g. width 100, spacing 8, span 3 gives 300+16 = 316.
     */
    protected int getRowWidth(int columnSpan) {
        int rowWidth = (listView.getColumnWidth() * columnSpan);
        int dividers = ((columnSpan - 1) * listView.getRequestedHorizontalSpacing());

        rowWidth += dividers;
        rowWidth = Math.min(rowWidth, Tools.getScreenWidth(context));

        return rowWidth;
    }

    /**
     * Counts rows, not items; getItemsCount gives the item count.
     */
    @Override
    public int getItemsSize() {
        return getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // The type is the number of items in the row, or 0 for an unknown row. ListView needs it
        // below getViewTypeCount, so a row packed by area with more items than requestedColumnCount
        // shares the last type.
        RowInfo<T> rowInfo = itemsPerRow.get(position);
        return rowInfo != null ? Math.min(rowInfo.getItems().size(), listView.requestedColumnCount) : 0;
    }

    /**
     * One more than requestedColumnCount so that type 0, used for rows not yet in itemsPerRow,
     * fits beside types 1 to requestedColumnCount.
     */
    @Override
    public int getViewTypeCount() {
        return listView.requestedColumnCount + 1;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is emptied first, returning its old column layouts and item views to the
        // pools that the search below draws from.
        final IcsLinearLayout layout = findOrInitializeLayout(convertView);
        // Returning true claims any touch that reaches the row layout itself, so the layout's own
        // touch handling never runs.
        layout.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Any failure while filling the row is logged, and the partly filled row is still
        // returned.
        try {
            try {
                long start = System.currentTimeMillis();
                RowInfo<T> rowInfo = itemsPerRow.get(position);
                // Works on a copy because placed items are removed from it; the RowInfo in
                // itemsPerRow stays whole.
                List<T> rowItems = new ArrayList<T>();
                if (rowInfo != null)
                    rowItems.addAll(rowInfo.getItems());
                int columnIndex = 0;
                int currentIndex = 0;
                int spaceLeft;
                if (rowInfo != null) {
                    // spaceLeft counts row-span units left in the current column; each column
                    // holds rowInfo.getRowHeight() units.
                    spaceLeft = rowInfo.getRowHeight();
                    // Ends when every item is placed or all columns are used; items still left
                    // then are not shown. Example: row height 2 with A (1 high), B (2 high), C (1
                    // high) places A, skips B, places C in column 0, then B fills column 1.
                    while (!rowItems.isEmpty() && columnIndex < listView.getNumColumns()) {
                        Log.d(TAG, " 1 " + String.valueOf(System.currentTimeMillis() - start));
                        final T currentItem = rowItems.get(currentIndex);
                        // A full column moves on to the next one and restarts the search at the
                        // first remaining item.
                        if (spaceLeft == 0) {
                            columnIndex++;
                            currentIndex = 0;
                            spaceLeft = rowInfo.getRowHeight();
                            continue;
                        }
                        int pos = -1;
                        if (spaceLeft >= currentItem.getRowSpan()) {
                            rowItems.remove(currentItem);
                        } else {
                            // When no remaining item fits the space left, the rest of rowItems
                            // goes on in the next column.
                            if (currentIndex<rowItems.size()-1)
                                currentIndex++; // go to the next item
                            else
                                spaceLeft = 0;
                            continue;
                        }
                        // Finds the adapter position by equals with a linear scan, so the first
                        // equal item wins; an item not found was already removed from rowItems and
                        // is dropped without using space.
                        int itemPosition=-1;
                        for (int i = 0; i < items.size(); i++)
                            if (items.get(i).equals(currentItem)) {
                                itemPosition = i;
                                break;
                            }
                        View convertViewList=null;
                        if (itemPosition>=0) {
                            Log.d(TAG, " 2 " + String.valueOf(System.currentTimeMillis() - start));
                            final IcsLinearLayout childLayout = findOrInitializeChildLayout(layout, columnIndex);
                            // Cleared so that only a pooled match or a freshly built view is used,
                            // never the row's convertView.
                            convertView = null;
                            // look for a pooled view already bound to this item
                            for (int i=0, poolSize=viewPool.size(); i<poolSize; i++) {
                                // Each view is taken out of the pool, and a null from get ends the
                                // search. A match needs both the holder's position and its tagged
                                // item to agree and is rebound before reuse; non-matches wait on
                                // stackFromPool.
                                convertViewList = viewPool.get();
                                if (convertViewList == null)
                                    break;
                                else {
                                    MultiplyBaseDelegateAdapter.ViewHolder<T> vh = (MultiplyBaseDelegateAdapter.ViewHolder<T>) convertViewList.getTag();
                                    pos = vh.getPosition();
                                    if (itemPosition == pos && currentItem.equals(vh.getTag())) {
                                        convertView = convertViewList;
                                        MultiplyBaseDelegateAdapter.ViewHolder<T> vh2 = (MultiplyBaseDelegateAdapter.ViewHolder<T>) convertView.getTag();
                                        vh2.setTagAndBindView(currentItem, itemPosition);
                                        Log.d(TAG, "index: " + itemPosition + " ; position: " + pos);
                                        break;
                                    }
                                    else
                                        stackFromPool.push(convertViewList);
                                }
                            }
                            // Puts the non-matching views back, so the search takes out only the
                            // reused view.
                            while (stackFromPool.size() > 0)
                                viewPool.put(stackFromPool.pop());
                            if (convertView == null) {
                                // No pooled view matched, so the base adapter builds a new view
                                // for this position.
                                convertView = super.getView(itemPosition, null, parent);
                                Log.d(TAG, "index: " + itemPosition + " ; position: " + "null");
                            }
                            Log.d(TAG, " 3 " + String.valueOf(System.currentTimeMillis() - start));
                            spaceLeft -= currentItem.getRowSpan();
                            // Restarts at the first remaining item, so items skipped as too tall
                            // get another try in the space still left.
                            currentIndex = 0;
                            // Sizes the view in pixels from its own spans, whatever column it
                            // lands in.
                            convertView.setLayoutParams(new LinearLayout.LayoutParams(getRowWidth(currentItem), getRowHeight(currentItem)));
                            Log.d(TAG, " 4 " + String.valueOf(System.currentTimeMillis() - start));
                            try {
                                // Detaches a reused pooled view from any parent it still has,
                                // since addView throws IllegalStateException for a view that
                                // already has one.
                                if ((convertViewList==convertView) && (convertView != null)) {
                                    ViewGroup vgParent = (ViewGroup)convertView.getParent();
                                    if (vgParent != null)
                                        vgParent.removeView(convertView);
                                }
                                childLayout.addView(convertView);
                            } catch (IllegalStateException ie) {
                                Log.d(TAG, "IllegalArgumentException while adding view (probably, no parent)");
                            }
                        }
                    }
                    long mils = System.currentTimeMillis() - start;
                    Log.d(TAG, " total " + String.valueOf(mils));
                    // Rows that take over 20 ms to build are logged again at error level.
                    if (mils>20)
                        Log.e(TAG, " total " + String.valueOf(mils));
                }
            } catch (NullPointerException e1) {
                Log.d(TAG, "null in getView");
            }
        } catch (Throwable e) {
            Log.e(TAG, "error in getView", e);
        }
        return layout;
    }

    /**
     * Returns the entries of values whose path matches no current item's path; null entries are
     * kept. Example: current paths a, b and values a, c, null give c and null.
     */
    public List<BrowseData> getNewFiles(BrowseData[] values) {
        List<BrowseData> newFiles = new ArrayList<BrowseData>();
        for (BrowseData browseData : values) {
            newFiles.add(browseData);
        }
        // Unchecked cast: assumes the adapter's items are BrowseData.
        List<BrowseData> currentFiles = (List<BrowseData>) (List) getItems();
        for (int i = 0; i < newFiles.size(); i++) {
            if (newFiles.get(i) != null) {
                String pathValues = newFiles.get(i).getPath();
                for (int j = 0; j < currentFiles.size(); j++) {
                    String pathCurrent = currentFiles.get(j).getPath();
                    if (pathValues.equals(pathCurrent)) {
                        newFiles.remove(i);
                        // Steps back so the entry that moved into index i is checked next.
                        i--;
                        break;
                    }
                }
            }
        }
        return newFiles;
    }

    public abstract View getActualView(int position, View convertView, ViewGroup parent);

    public int getModifyMode() {
        return modifyMode;
    }

    public void setModifyMode (int mode) {
        this.modifyMode = mode;
    }

    /**
     * Waits animationTime plus addTime milliseconds on a background thread, then calls
     * animationStopped from onPostExecute on the main thread.
     */
    public void setStopAnimatedAfterTime(final int addTime) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Thread.sleep(animationTime+addTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                animationStopped();
                super.onPostExecute(result);
            }
        }.execute();
    }

    /**
     * Ends an animation: lowers both list flags and returns to NO_MODE, which also sets the merge
     * rule for the next packing result.
     */
    protected void animationStopped() {
        needUpAnimation = false;
        animationSize = 0;
        listView.viewModifying = false;
        listView.viewScrolling = false;
        modifyMode = NO_MODE;
    }

    /**
     * Reuses convertView only when it is an IcsLinearLayout; a new one gets list layout params
     * that fill the width and wrap the height.
     */
    protected IcsLinearLayout findOrInitializeLayout(View convertView) {
        IcsLinearLayout layout;
        if (convertView != null && convertView instanceof IcsLinearLayout) {
            layout = (IcsLinearLayout) convertView;
        } else {
            layout = new IcsLinearLayout(context, null);
            layout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        // return the old column layouts and their children to the pools
        for (int j = 0; j < layout.getChildCount(); j++) {
            // Assumes every child is a column IcsLinearLayout; each column's item views go to
            // viewPool before removeAllViews detaches them.
            IcsLinearLayout tempChild = (IcsLinearLayout) layout.getChildAt(j);
            linearLayoutPool.put(tempChild);
            for (int k=0; k<tempChild.getChildCount(); k++) {
                viewPool.put(tempChild.getChildAt(k));
            }
            tempChild.removeAllViews();
        }
        layout.removeAllViews();
        return layout;
    }

    /**
     * Returns the column at childIndex if the row already has one; otherwise takes a layout from
     * linearLayoutPool, makes it a vertical, full-height column and appends it to the row.
     */
    protected IcsLinearLayout findOrInitializeChildLayout(LinearLayout parentLayout, int childIndex) {
        IcsLinearLayout childLayout = (IcsLinearLayout) parentLayout.getChildAt(childIndex);
        if (childLayout == null) {
            childLayout = linearLayoutPool.get();
            childLayout.setOrientation(LinearLayout.VERTICAL);
            childLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            parentLayout.addView(childLayout);
        }
        return childLayout;
    }

    /**
     * Like findOrInitializeChildLayout, but always appends a new column from the pool.
     */
    protected IcsLinearLayout initializeChildLayout(LinearLayout parentLayout) {
        IcsLinearLayout childLayout = linearLayoutPool.get();
        childLayout.setOrientation(LinearLayout.VERTICAL);
        childLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parentLayout.addView(childLayout);
        return childLayout;
    }


    /**
     * Drops both pools, replaces the contents of items in place and repacks every row in
     * MODE_CREATE.
     */
    @Override
    public void setItems(List<T> newItems) {
        linearLayoutPool.clear();
        viewPool.clear();
        items.clear();
        items.addAll(newItems);
        recalculateItemsPerRow(MODE_CREATE);
    }

    @Override
    public int getCount() {
        return getRowCount();
    }

    public int getRowCount () {
        return itemsPerRow.size();
    }

    public int getItemsCount () {
        return items.size();
    }


    @Override
    public void recalculateItemsPerRow(int modifyMode) {
        // Asks any running packing task to cancel before starting another.
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        // A full rebuild also drops pooled views and column layouts.
        if (modifyMode==MODE_CREATE) {
            linearLayoutPool.clear();
            viewPool.clear();
        }
        // Packs a copy, since packing removes items from the list it is given while the background
        // thread runs.
        List<T> itemsToAdd = new ArrayList<T>();
        itemsToAdd.addAll(items);
        this.modifyMode = modifyMode;
        // isRecalculate is true, so in remove and add modes the result replaces all rows instead
        // of following them.
        asyncTask = new ProcessRowsTask(true, false);
        asyncTask.executeSerially(itemsToAdd);
    }

    /**
     * Mutates newItems. Unless the mode is MODE_ADD_ITEMS or needClear drops the old rows, the last
     * unfilled row is packed again together with the new items, and the rest goes to the
     * background task as further rows.
     */
    public void appendItems(List<T> newItems, int modifyMode, boolean needClear) {
        // Snapshots items and rows before anything changes.
        savePreviousItemsState();
        if(needClear)
            items.clear();
        items.addAll(newItems);


        RowInfo<T> rowInfo = null;
        int lastRow = getRowCount() - 1;
        if (lastRow >= 0) {
            rowInfo = itemsPerRow.get(lastRow);
        }

        // try to fill the remaining space of the last row first
        if ((rowInfo != null) && (modifyMode!=MODE_ADD_ITEMS) && !needClear && (rowInfo.getSpaceLeft() > 0f)) {
            // Inserting each at index 0 reverses the old row: a last row [X, Y] with new items [N]
            // gives [Y, X, N].
            for (T i : rowInfo.getItems())
                newItems.add(0, i);
            // Packs the merged row on the calling thread; old items that no longer fit stay in
            // newItems and become new rows.
            RowInfo<T> stuffThatFit = calculateItemsForRow(newItems);
            List<T> itemsThatFit = stuffThatFit.getItems();
            if (!itemsThatFit.isEmpty()) {
                for (T item : itemsThatFit) {
                    newItems.remove(item);
                }
                // Replaces the last row at once; the task below adds the rest after it.
                itemsPerRow.put(lastRow, stuffThatFit);
                notifyDataSetChanged();
            }
        }

        this.modifyMode = modifyMode;
        // isRecalculate is false, so in add and remove modes the task's rows are appended after
        // the existing ones.
        asyncTask=new ProcessRowsTask(false, needClear);
        asyncTask.executeSerially(newItems);
    }

    /**
     * Cancels packing and empties items, rows and pools after a snapshot; it does not call
     * notifyDataSetChanged.
     */
    public void clearAdapter() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
        savePreviousItemsState();
        linearLayoutPool.clear();
        viewPool.clear();
        itemsPerRow.clear();
        items.clear();
    }

    /**
     * Copies the references of items and rows into the snapshot; the RowInfo objects themselves
     * are shared.
     */
    public void savePreviousItemsState () {
        oldItems.clear();
        oldItemsPerRow.clear();
        oldItems.addAll(items);
        oldItemsPerRow.putAll(itemsPerRow);
    }

    /**
     * Starts with numColumns units of area for a row one unit high.
     */
    private RowInfo<T> calculateItemsForRow(List<T> items) {
        return calculateItemsForRow(items, listView.getNumColumns());
    }

    /**
     * Fills one row greedily by area. A full-width item closes the row or takes it alone; a taller
     * item restarts the scan with that height and numColumns times height of area, so shorter
     * items are packed again around it. Example with 3 columns, A 1x1, B 2 high 1 wide, C 1x1: A
     * fits (2 left), B raises the height to 2 (area 6), then A, B and C fit, leaving 2.
     */
    private RowInfo<T> calculateItemsForRow(List<T> items, float initialSpaceLeft) {
        List<T> itemsThatFit = new ArrayList<T>();
        int currentItem = 0;
        int rowHeight = 1;
        float areaLeft = initialSpaceLeft;
        while (areaLeft > 0 && currentItem < items.size()) {
            T item = items.get(currentItem++);
            float itemArea = item.getRowSpan() * item.getColumnSpan();
            // A full-width row reports no area left, so appendItems never tries to refill it.
            if (item.getColumnSpan() == listView.getNumColumns()) {
                if (itemsThatFit.size() > 0) {
                    //this item requires a full row, but the current row has other items in it.
                    //so, finalize the current row before adding this item.
                    return new RowInfo<T>(rowHeight, itemsThatFit, 0);
                } else {
                    //this item requires a full row of it's own.
                    itemsThatFit.add(item);
                    return new RowInfo<T>(item.getRowSpan(), itemsThatFit, 0);
                }
            }

            if (listView.isDebugging())
                Log.d(TAG, String.format("item %s in row with height %s consumes %s area", item, rowHeight, itemArea));

            if (rowHeight < item.getRowSpan()) {
                //if we are increasing the height of the row
                //clear previous items from the list since they are shorter than this item's span
                itemsThatFit.clear();
                rowHeight = item.getRowSpan();
                currentItem = 0;
                areaLeft = initialSpaceLeft * item.getRowSpan();
            } else if (areaLeft >= itemArea) {
                areaLeft -= itemArea;
                itemsThatFit.add(item);
            } else if (listView.isAllowReordering()) {
                //do nothing; this shifts the item to a subsequent row
            } else {
                //if order is important, we just have to finish the row at this point
                break;
            }
        }

        // The third value is the area left, which appendItems checks through getSpaceLeft.
        return new RowInfo<T>(rowHeight, itemsThatFit, areaLeft);
    }

    /**
     * Counts items, not rows, so the adapter is not empty while items wait for packing, even
     * though getCount is 0.
     */
    @Override
    public boolean isEmpty() {
        return items.size() == 0;
    }

    /**
     * Packs rows until itemsToAdd is used up, removing each placed item from it (the first equal
     * element). An empty row means nothing left fits, which ends the loop and leaves the remaining
     * items unplaced.
     */
    private List<RowInfo<T>> calculateItemsPerRow(int currentRow, List<T> itemsToAdd) {
        List<RowInfo<T>> rows = new ArrayList<RowInfo<T>>();

        while (!itemsToAdd.isEmpty()) {
            RowInfo<T> stuffThatFit = calculateItemsForRow(itemsToAdd);
            List<T> itemsThatFit = stuffThatFit.getItems();
            if (itemsThatFit.isEmpty())
                break;

            for (T item : itemsThatFit) {
                itemsToAdd.remove(item);
            }

            rows.add(stuffThatFit);
            currentRow++;
        }

        return rows;
    }


    /**
     * Packs synchronously on the calling thread after clearing everything, raising the list flags
     * and calling calculationStart first; modifyView then lowers the flags and shows the rows, and
     * calculationFinished gets false. Needs a non-null listener.
     */
    public void appendItemsWithoutAsynk(List<T> newItems, boolean isSearch, boolean notify) {
        clearAdapter();
        items.addAll(newItems);

        if (isSearch)
            modifyMode = MODE_SEARCH;
        else
            modifyMode = MODE_ADD_ITEMS;
        listView.viewModifying = true;
        listView.viewScrolling = true;

        adapterListener.calculationStart();

        List<T> itemsToCalc = new ArrayList<T>();
        itemsToCalc.addAll(newItems);
        List<RowInfo<T>> rows = calculateItemsPerRow(0, itemsToCalc);

        itemsPerRow.clear();
        for (RowInfo<T> row : rows) {
            itemsPerRow.put(getRowCount(), row);
        }
        modifyView(notify);
        adapterListener.calculationFinished(false);
    }

    /**
     * Lowers both list flags without notifying the list.
     */
    public void modifyViewAfterCalculationsOld() {
        listView.viewModifying = false;
        listView.viewScrolling = false;
    }

    /**
     * Same effect as modifyViewAfterCalculationsOld.
     */
    public void setNewPositions() {

            listView.viewModifying = false;
            listView.viewScrolling = false;

    }

    /**
     * Clears both list flags and shows the new rows.
     */
    public void modifyView (boolean needNotify) {
        listView.viewModifying = false;
        listView.viewScrolling = false;
        notifyDataSetChanged();
    }



    /**
     * Packs rows in the background and merges them in onPostExecute. isRecalculate chooses replace
     * or append in the remove and add modes; needClear empties the rows before any merge.
     */
    class ProcessRowsTask extends AsyncTaskCompat<List<T>, Void, List<RowInfo<T>>> {

        private boolean isRecalculate;
        private boolean needClear;

        public ProcessRowsTask (boolean isRecalc, boolean needClear) {
            isRecalculate = isRecalc;
            this.needClear = needClear;
        }

        @Override
        protected final List<RowInfo<T>> doInBackground(List<T>... params) {
            // Packs params[0] in place, removing every placed item from it.
            return calculateItemsPerRow(0, params[0]);
        }

        @Override
        protected void onPreExecute() {
            // The flags go up and the listener hears calculationStart before packing begins.
            listView.viewModifying = true;
            listView.viewScrolling = true;
            adapterListener.calculationStart();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(List<RowInfo<T>> rows) {
            if (needClear) {
                itemsPerRow.clear();
            }
            boolean calculationFinishedFlag = false;
            // Reads the current field, so a mode set after this task started decides how the rows
            // are merged.
            switch (modifyMode) {
                // Create and unknown modes replace all rows, lower the flags, reset to NO_MODE and
                // report calculationFinished(true).
                case MODE_CREATE:
                    itemsPerRow.clear();
                    for (RowInfo<T> row : rows) {
                        itemsPerRow.put(getRowCount(), row);
                    }
                    listView.viewModifying = false;
                    listView.viewScrolling = false;
                    modifyMode = NO_MODE;
                    notifyDataSetChanged();
                    calculationFinishedFlag=true;
                    break;

                // Remove, add and search modes let modifyView lower the flags and notify;
                // modifyMode keeps its value and calculationFinished gets false.
                case MODE_REMOVE_ITEMS:
                    listView.viewModifying = true;
                    listView.viewScrolling = true;
                    if (isRecalculate) {
                        itemsPerRow.clear();
                    }
                    // Rows are keyed from the current row count, e.g. 3 existing rows and 2 new
                    // ones become keys 3 and 4.
                    for (RowInfo<T> row : rows) {
                        itemsPerRow.put(getRowCount(), row);
                    }
                    modifyView(false);
                    break;

                case MODE_ADD_ITEMS:
                    listView.viewModifying = true;
                    listView.viewScrolling = false;
                    if (isRecalculate) {
                        itemsPerRow.clear();
                    }
                    for (RowInfo<T> row : rows) {
                        itemsPerRow.put(getRowCount(), row);
                    }
                    modifyView(false);
                    break;

                // Search always replaces all rows, whatever isRecalculate says.
                case MODE_SEARCH:
                    listView.viewModifying = true;
                    listView.viewScrolling = true;
                    itemsPerRow.clear();
                    for (RowInfo<T> row : rows) {
                        itemsPerRow.put(getRowCount(), row);
                    }
                    modifyView(false);
                    break;

                default:
                    itemsPerRow.clear();
                    for (RowInfo<T> row : rows) {
                        itemsPerRow.put(getRowCount(), row);
                    }
                    listView.viewModifying = false;
                    listView.viewScrolling = false;
                    modifyMode = NO_MODE;
                    notifyDataSetChanged();
                    calculationFinishedFlag=true;
                    break;
            }
            adapterListener.calculationFinished(calculationFinishedFlag);
        }
    }
}
