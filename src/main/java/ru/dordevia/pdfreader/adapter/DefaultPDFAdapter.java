/*
 * Animates the grid of browse items when its contents change. modifyView records where each
 * visible item view sits on screen. If the visible rows are unchanged, or the grid is still short
 * enough, it does a plain refresh. Otherwise it rebuilds the visible rows with fresh views and
 * parks the old views in an overlay RelativeLayout, where each one is animated from its old spot
 * to its new cell or off screen. The maps oldPositions and currentViews, both keyed by item
 * hashCode, link that snapshot to the rebuilt rows. afterModify finishes the common case, while
 * searchAfterModify and moveAfterModify finish after the list has been jumped with setSelection,
 * using Handler polling to wait for the scroll to land. Every animation end calls setNewPositions,
 * which cleans up once per modification by emptying the overlay, revealing the real rows and
 * resetting the mode and grid flags.
 */
package ru.dordevia.pdfreader.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ru.dordevia.lifetools.adapter.MultiplyBaseDelegateAdapter;
import ru.dordevia.lifetools.interfaces.DelegateAdapter;
import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.adapter.asymmetric.AsymmetricGridView;
import ru.dordevia.pdfreader.adapter.asymmetric.AsymmetricGridViewAdapter;
import ru.dordevia.pdfreader.adapter.asymmetric.IAsymmetricAdapterListener;
import ru.dordevia.pdfreader.adapter.asymmetric.IcsLinearLayout;
import ru.dordevia.pdfreader.adapter.asymmetric.RowInfo;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.data.Coordinate;
import ru.dordevia.pdfreader.data.CoordinateWithSize;
import ru.dordevia.pdfreader.light.R;
import ru.dordevia.pdfreader.tools.MyAnimationListener;
import ru.dordevia.pdfreader.tools.ViewMover;

/**
 * The UseSparseArrays suppression keeps the Integer-keyed LinkedHashMaps below, whose insertion
 * order decides the order in which snapshot views are walked and added to the overlay.
 */
@SuppressLint("UseSparseArrays")
public class DefaultPDFAdapter extends AsymmetricGridViewAdapter<BrowseData> implements Constants {
    /**
     * Overlay found by id inside the grid's FrameLayout parent; it holds detached old item views
     * while they animate, and notifyDataSetChanged, modifyView and setNewPositions all empty it.
     */
    private RelativeLayout movingLayout;
    /**
     * Snapshot taken in modifyView before the rows are emptied: for each item hashCode, the view's
     * relative left/top, its adapter row (first visible position plus child index), the index of
     * its column layout within the row, and its row and column spans. containsKey on this map is
     * how the rebuild passes tell old items from new ones.
     */
    private Map<Integer, CoordinateWithSize> oldPositions = new LinkedHashMap<>();
    private Map<Integer, CoordinateWithSize> oldPositionsAfterRemove = new LinkedHashMap<>();
    private Map<Integer, CoordinateWithSize> oldPositionsForMoveFromScreen = new LinkedHashMap<>();
    /**
     * Same keys as oldPositions, mapped to the detached item view that will be moved into the
     * overlay and animated; both maps are filled in the same loop, so each key here has a
     * coordinate there.
     */
    private Map<Integer, View> currentViews = new LinkedHashMap<>();
    /**
     * Adapter index of the first visible row when the snapshot was taken; setAfterModify and
     * moveAfterModify overwrite it after a programmatic scroll.
     */
    private int startPosition;
    /**
     * The larger of grid height and width, used as a travel distance that carries a view fully off
     * screen in either orientation.
     */
    private int listViewHeight;

    /**
     * Number of visible rows, e.g. first visible 4 and last visible 9 give 6; it bounds the rows
     * rebuilt by afterModify and compared by checkItems.
     */
    private int diffPositions;
    /**
     * Scratch list of movers for one row at a time; it is cleared at the start of every row in
     * each rebuild pass.
     */
    private List<ViewMover> viewsToMove;
    /**
     * Armed when an animated modification starts and consumed by setNewPositions, so only the
     * first animation end to arrive runs the cleanup.
     */
    private boolean needSetNewPositions = false;

    /**
     * Every animation started during the current modification, kept so cancelAnimations can stop
     * them; it is cleared when the next animated modification begins.
     */
    private List<Animation> animations = new ArrayList<>();
    /**
     * While true, getView hides the item views of every row it returns, so rows built during a
     * programmatic jump stay invisible under the overlay copies; each finishing pass clears it
     * first.
     */
    private boolean viewSearching;
    /**
     * Row to scroll back to after a removal that reached the bottom; computed in modifyView and
     * handed to setAfterModify.
     */
    private int posToMove;

    /**
     * Overlay views whose span changed during the move; setNewPositions hides these animationTime
     * / 2 later than the others.
     */
    private List<View> viewToChangeSize;

    /**
     * True for animationTime + 10 ms after a plain refresh; during that window getView slides
     * freshly built rows in from the right when the list is at its top.
     */
    private boolean getNewItems;
    /**
     * Taken from the constructor's refresh flag; when true, modifyView skips the shortcut that
     * refreshes additions without animating while the grid still has room.
     */
    private boolean recreated;


    /**
     * The cast of listView's parent requires the grid to sit in a FrameLayout that also holds a
     * RelativeLayout with id moving_layout. listViewHeight may be 0 here if the grid is not laid
     * out yet, so modifyView measures it again before animating.
     */
    public DefaultPDFAdapter(Activity context, SparseArray<DelegateAdapter> delegateAdapterSparseArray, AsymmetricGridView listView, List<BrowseData> items, IAsymmetricAdapterListener listener, boolean refresh) {
        super(context, delegateAdapterSparseArray, listView, items, listener);
        viewsToMove = new LinkedList<>();
        viewToChangeSize = new ArrayList<>();
        movingLayout = (RelativeLayout) ((FrameLayout) listView.getParent()).findViewById(R.id.moving_layout);
        listViewHeight = Math.max(listView.getHeight(), listView.getWidth());
        getNewItems = false;
        recreated = refresh;
    }

    @Override
    public View getActualView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A null convertView means the row was built fresh rather than recycled, and only fresh
        // rows get the slide-in below.
        View gettenView = super.getView(position, convertView, parent);
        if(convertView == null){
            if(getNewItems){
                if (listView.getFirstVisiblePosition() == 0) {
                    // Starts one parent width to the right and ends in place, so the new row
                    // slides in from the right edge; this happens only while the first visible row
                    // is row 0.
                    Animation animation = new TranslateAnimation(parent.getWidth(), 0, 0, 0);
                    animation.setDuration(animationTime);
                    gettenView.startAnimation(animation);
                }
            }
        }
        // Rows returned during a search jump or removal jump are hidden so the overlay copies stay
        // the only visible items until the finishing pass reveals the real rows.
        if (viewSearching) {
            hideOrShowRowView((ViewGroup) gettenView, true);
        }
        return gettenView;
    }

    /**
     * Walks row, then column layouts, then item views, and toggles only between VISIBLE and
     * INVISIBLE. GONE views are never touched, so a view retired by an animation end stays
     * retired. Every row child must be a ViewGroup or the cast throws.
     */
    public void hideOrShowRowView(ViewGroup row, boolean needHide) {
        int childs = row.getChildCount();
        for (int i = 0; i < childs; i++) {
            ViewGroup ics = (ViewGroup) row.getChildAt(i);
            for (int j = 0; j < ics.getChildCount(); j++) {
                View v = ics.getChildAt(j);
                int visibility = v.getVisibility();
                if (needHide) {
                    if (visibility == View.VISIBLE) {
                        v.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (visibility == View.INVISIBLE) {
                        v.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns 0 through itemsInRow, so the count is one more. For example,
        // with itemsInRow = 3 the types are 0..3 and the count is 4. A row holding more than
        // itemsInRow items shares the last type, since ListView's recycler rejects a type outside
        // this range.
        return Tools.itemsInRow + 1;
    }

    /**
     * The overlay is also emptied, so no stale animated copies remain on top of the refreshed
     * rows.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        movingLayout.removeAllViews();
    }

    /**
     * Folder rows use type 0; file rows use their item count capped at itemsInRow, e.g. a row of 2
     * files is type 2 and a row of 5 with itemsInRow 3 is type 3; a missing or empty row also gets
     * 0.
     */
    @Override
    public int getItemViewType(int position) {
        int t = 0;
        RowInfo<BrowseData> rowInfo = itemsPerRow.get(position);
        if (rowInfo != null && rowInfo.getItems().size() > 0) {
            BrowseData first = rowInfo.getItems().get(0);
            if (first.getType() == FOLDER_TYPE) {
                t = 0;
            } else {
                t = Math.min(rowInfo.getItems().size(), Tools.itemsInRow);
            }
        }
        return t;
    }

    @Override
    public void modifyView(boolean needNotify) {
        startPosition = listView.getFirstVisiblePosition();
        diffPositions = listView.getLastVisiblePosition() - startPosition + 1;
        // A negative row count skips all animation: the grid flags are cleared, the data is
        // refreshed, and rows built in the next animationTime + 10 ms may slide in.
        if (diffPositions < 0) {
            listView.viewModifying = false;
            listView.viewScrolling = false;
            getNewItems = true;
            // Resetting getNewItems a little after one animation length limits the slide-in to
            // rows built by this refresh.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getNewItems = false;
                }
            }, animationTime + 10);
            notifyDataSetChanged();
            return;

        } else if (modifyMode == MODE_ADD_ITEMS && startPosition == 0 && !recreated) { //Если в Grid-е еще много места
            // Sums the heights of the visible rows; if they do not fill the grid, e.g. a 1200 px
            // grid holding rows of 300 and 300 px, the added items fit in empty space and a plain
            // refresh is used.
            int lH = listView.getHeight();
            int cH = 0;
            for (int i = 0; i < listView.getChildCount(); i++) {
                cH += listView.getChildAt(i).getHeight();
            }
            if (lH >= cH) {
                listView.viewModifying = false;
                listView.viewScrolling = false;
                notifyDataSetChanged();
                getNewItems = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getNewItems = false;
                    }
                }, animationTime + 10);
                return;
            }
        }
        // checkItems returns true when every visible row holds the same items as before, in which
        // case nothing is animated.
        if (!checkItems(startPosition, diffPositions)) {
            // Measured again because the grid may have been laid out or rotated since the
            // constructor ran.
            listViewHeight = Math.max(listView.getHeight(), listView.getWidth());

            // All per-modification state is reset before the new snapshot is taken.
            animations.clear();
            oldPositions.clear();
            oldPositionsForMoveFromScreen.clear();
            oldPositionsAfterRemove.clear();
            viewToChangeSize.clear();
            currentViews.clear();

            // Arms setNewPositions for the animations about to start.
            needSetNewPositions = true;

            // Overlay views left over from an earlier modification are hidden and dropped before
            // new copies are added.
            for (int i = 0; i < movingLayout.getChildCount(); i++) {
                movingLayout.getChildAt(i).setVisibility(View.GONE);
            }
            movingLayout.removeAllViews();
            // Coordinates are read before row.removeAllViews, because once the views are detached
            // their position inside the grid is gone. Views whose holder carries no item are
            // skipped. Items with equal hashCode overwrite each other in both maps.
            for (int i = 0; i < listView.getChildCount(); i++) {

                ViewGroup row = (ViewGroup) listView.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    ViewGroup icsWithViews = (ViewGroup) row.getChildAt(j);
                    for (int k = 0; k < icsWithViews.getChildCount(); k++) {
                        View view = icsWithViews.getChildAt(k);
                        // Every item view must carry a ViewHolder tag; a null tag makes the
                        // holder.getTag call throw.
                        @SuppressWarnings("unchecked") MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> holder = (MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>) view.getTag();
                        BrowseData item = holder.getTag();
                        if (item == null) {
                            continue;
                        }
                        int x = Tools.getRelativeLeft(view);
                        int y = Tools.getRelativeTop(view);
                        CoordinateWithSize c = new CoordinateWithSize(x, y, startPosition + i, j, item.getRowSpan(), item.getColumnSpan());

                        oldPositions.put(item.hashCode(), c);
                        currentViews.put(item.hashCode(), view);
                    }
                }
                // The row shells stay in the ListView but are emptied, so their item views can be
                // reparented into the overlay and the shells refilled by the finishing pass.
                row.removeAllViews();
            }

            // Search while scrolled away from the top: the old views are parked in the overlay at
            // their screen positions, the list jumps to row 0 with its new rows hidden, and
            // setAfterModifyForSearch waits for the jump before animating.
            if (modifyMode == MODE_SEARCH && startPosition != 0) { //Поиск
                viewSearching = true;
                viewsToMovingLayout();
                listView.setSelection(0);
                setAfterModifyForSearch();
                return;
            } else if (modifyMode == MODE_REMOVE_ITEMS && (startPosition + diffPositions) >= itemsPerRow.size()) { //Если дошли до низа
                viewSearching = true;
                viewsToMovingLayout();
                posToMove = itemsPerRow.size() - diffPositions - 1;
                listView.setSelection(0);
                setAfterModify(posToMove, 0);
                return;
            }


            // Common case: the rows are rebuilt in place and the old views animate from the
            // overlay.
            afterModify();

        } else {

            // Nothing visible changed, so the grid flags are cleared; the refresh runs only when
            // the caller asked for it.
            listView.viewModifying = false;
            listView.viewScrolling = false;
            if (needNotify) {
                notifyDataSetChanged();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void afterModify() {

        for (int i = 0; i < diffPositions; i++) {
            viewsToMove.clear();
            RowInfo<BrowseData> info = itemsPerRow.get(startPosition + i);
            if (info != null) {
                List<BrowseData> rowItems = info.getItems();
                // A null convertView forces a freshly built row; while getNewItems is set, that
                // row also gets getView's slide-in.
                ViewGroup row = (ViewGroup) getView(startPosition + i, null, listView);
                ViewGroup oldRow = (ViewGroup) listView.getChildAt(i);
                for (int t = 0; t < row.getChildCount(); t++) {
                    ViewMover vm = new ViewMover(row.getChildAt(t), oldRow, false);
                    viewsToMove.add(vm);
                }
                // The shell is emptied before the moves, so it ends up holding only the new row's
                // column layouts.
                oldRow.removeAllViews();
                for (ViewMover vm : viewsToMove) {
                    vm.move();
                }
                // Runs one index across all column layouts of the row, so the n-th item view is
                // matched with rowItems.get(n); the row needs at least as many items as views.
                int views = 0;
                for (ViewMover vm : viewsToMove) {
                    ViewGroup icsWithViews = vm.getIcsWithChildren();
                    int viewChildren = icsWithViews.getChildCount();
                    for (int j = 0; j < viewChildren; j++) {
                        BrowseData bd = rowItems.get(views);
                        final View view = icsWithViews.getChildAt(j);
                        // Items that were in the snapshot are hidden, because their overlay copy
                        // is what moves into this cell; only items new to the screen animate here.
                        if (oldPositions.containsKey(bd.hashCode())) {
                            if (view.getVisibility() != View.GONE) {
                                view.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (view.getVisibility() != View.GONE) {
                                // A pre-draw listener starts the animation once the view has been
                                // laid out in its new place; it removes itself on its first call,
                                // so each new view animates once.
                                view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {

                                        // MODE_ADD_ITEMS slides in from the left. MODE_REMOVE_ITEMS,
                                        // and any other mode, slides in from the right.
                                        int modefyValue = 1;
                                        if (modifyMode == MODE_REMOVE_ITEMS) {
                                            modefyValue = 1;
                                        } else if (modifyMode == MODE_ADD_ITEMS) {
                                            modefyValue = -1;
                                        }
                                        // e.g. with listViewHeight 1920, MODE_ADD_ITEMS starts the
                                        // column at x = -1920 and slides it to 0.
                                        int size = listViewHeight * modefyValue;
                                        Animation animation = new TranslateAnimation(size, 0, 0, 0);

                                        // This slide-in's end also calls setNewPositions, so it
                                        // can be the animation that triggers cleanup.
                                        animation.setAnimationListener(new ViewMovingEndListener());
                                        animation.setDuration(animationTime);
                                        animations.add(animation);
                                        // The animation runs on the column layout rather than on
                                        // the item view, so the whole column slides together; a
                                        // view without a parent empties the overlay instead.
                                        View parent = (View) view.getParent();
                                        if (parent == null) {
                                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                                            movingLayout.removeAllViews();
                                        } else {
                                            parent.startAnimation(animation);
                                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                                        }

                                        return true;
                                    }
                                });

                            }
                        }
                        views++;
                    }
                }

                /**
                 * переместили новые элементы в новые позиции, теперь переносим элементы из старых позиций в
                 * новые и запускаем анимацию
                 */
            }
        }

        // Second phase: each snapshot view gets its own animation from the old cell to the item's
        // new place, or off screen.
        for (Map.Entry<Integer, View> entry : currentViews.entrySet()) {
            final int key = entry.getKey();
            final CoordinateWithSize oldCoordinate = oldPositions.get(key);
            final View view = currentViews.get(key);
            // The item type is read now, while the view still carries its holder tag, for choosing
            // the removal animation later.
            final int type = getIcsFirstItemType(view);

            // The view is detached from its former column layout so it can be added to the overlay
            // below.
            ViewMover.removeParent(view);

            // GONE views stay detached and are not added to the overlay or animated.
            if (view.getVisibility() == View.GONE) {
                continue;
            }

            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final AnimationSet animation = new AnimationSet(true);
                    Animation translateAnimation = null;
                    ScaleAnimation scaleAnimation = null;
                    AlphaAnimation alphaAnimation = null;
                    CoordinateWithSize currentCoordinate;
                    // Looks up the item's new row and index by hashCode in itemsPerRow; null means
                    // the item was removed, and only folder and file types get a removal animation
                    // resource.
                    currentCoordinate = getItemCoordinate(key, true);
                    if (currentCoordinate == null) {
                        if (type == FOLDER_TYPE) {
                            translateAnimation = AnimationUtils.loadAnimation(context, R.animator.remove_folder);
                        } else if (type == FILE_TYPE) {
                            translateAnimation = AnimationUtils.loadAnimation(context, R.animator.remove_item);
                        }
                    } else {
                        int start;
                        // If the list has scrolled since the snapshot, the current first visible
                        // position is used, so that row minus start is a valid ListView child
                        // index.
                        if (startPosition == listView.getFirstVisiblePosition()) {
                            start = startPosition;
                        } else {
                            start = listView.getFirstVisiblePosition();
                        }
                        // The item's new row lies above the visible rows, so the copy slides up by
                        // a full listViewHeight.
                        if (currentCoordinate.row - start < 0) {
                            translateAnimation = new TranslateAnimation(0, 0, 0, -listViewHeight);
                        } else {
                            ViewGroup row = (ViewGroup) listView.getChildAt(currentCoordinate.row - start);
                            if (row != null) {
                                View itemView = null;
                                int viewNumber = 0;  //Номер view в строке
                                // Counts item views across the column layouts until the running
                                // count equals the item's index in its row, which is how
                                // getItemCoordinate numbers columns.
                                for (int i = 0; i < row.getChildCount(); i++) {
                                    boolean needBreak = false;
                                    ViewGroup icsView = (ViewGroup) row.getChildAt(i);
                                    for (int j = 0; j < icsView.getChildCount(); j++) {
                                        if (viewNumber == currentCoordinate.column) {
                                            itemView = icsView.getChildAt(j);
                                            needBreak = true;
                                            break;
                                        }
                                        viewNumber++;
                                    }
                                    if (needBreak) {
                                        break;
                                    }
                                }
                                // When the target view, holder or item is missing, onPreDraw
                                // returns without removing itself, so the same check runs again on
                                // the next draw.
                                if (itemView == null) {
                                    return true;
                                }
                                int x = Tools.getRelativeLeft(itemView);
                                int y = Tools.getRelativeTop(itemView);

                                MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> holder = (MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>) itemView.getTag();
                                if (holder == null) {
                                    return true;
                                }
                                BrowseData item = holder.getTag();
                                if (item == null) {
                                    return true;
                                }

                                int oldRowSpan = oldCoordinate.rowSpan;
                                int oldColumnSpan = oldCoordinate.columnSpan;
                                int curRowSpan = item.getRowSpan();
                                int curColumnSpan = item.getColumnSpan();
                                if (curRowSpan == oldRowSpan && curColumnSpan == oldColumnSpan) {
                                    // Same span: a pure move by the position difference, e.g. an
                                    // old cell at (100, 400) moving to (400, 100) translates by
                                    // (+300, -300).
                                    translateAnimation = new TranslateAnimation(0, x - oldCoordinate.x, 0, y - oldCoordinate.y);
                                } else {
                                    // Span change, e.g. row span 1 to 2 and column span 1 to 1
                                    // give rowFactor 2 and columnFactor 1. A horizontal shift of
                                    // 300 then becomes 150 while x scales by 2. The row ratio
                                    // scales and divides horizontally and the column ratio
                                    // vertically, and a fade to transparent follows, starting
                                    // after animationTime and lasting half of it.
                                    float rowFactor = (float) curRowSpan / (float) oldRowSpan;
                                    float columnFactor = (float) curColumnSpan / (float) oldColumnSpan;
                                    translateAnimation = new TranslateAnimation(0, ((float) (x - oldCoordinate.x) / rowFactor), 0, ((float) (y - oldCoordinate.y) / columnFactor));
                                    scaleAnimation = new ScaleAnimation(1, rowFactor, 1, columnFactor);
                                    scaleAnimation.setDuration(animationTime);

                                    alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                                    alphaAnimation.setDuration(animationTime / 2);
                                    alphaAnimation.setStartOffset(animationTime);

                                    // Recorded so setNewPositions hides this copy later than the
                                    // others.
                                    viewToChangeSize.add(view);
                                }
                            } else {
                                // The target row is not among the ListView's children, so the copy
                                // slides down off screen.
                                translateAnimation = new TranslateAnimation(0, 0, 0, listViewHeight);
                            }

                        }
                    }
                    // translateAnimation stays null only for a removed item whose type is neither
                    // folder nor file; the set then gets no translation.
                    if (translateAnimation != null) {
                        translateAnimation.setDuration(animationTime);
                        animation.addAnimation(translateAnimation);
                    }

                    if (scaleAnimation != null) {
                        animation.addAnimation(scaleAnimation);
                    }

                    if (alphaAnimation != null) {
                        animation.addAnimation(alphaAnimation);
                    }

                    // The copy becomes visible when its animation starts and GONE when it ends;
                    // the end then falls through to setNewPositions.
                    animation.setAnimationListener(new ViewMovingEndListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.GONE);
                            super.onAnimationEnd(animation);
                        }
                    });

                    // Tracked so cancelAnimations can stop it if another modification starts
                    // first.
                    animations.add(animation);
                    view.startAnimation(animation);
                    view.getViewTreeObserver().removeOnPreDrawListener(this);

                    return true;
                }
            });
            // The copy reuses its measured size and snapshot coordinates, so it appears where the
            // old cell was; the animation starts from there on the next draw.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
            params.leftMargin = oldCoordinate.x;
            params.topMargin = oldCoordinate.y - Tools.marginForAnimation;
            view.setLayoutParams(params);
            movingLayout.addView(view, params);
        }

    }


    /**
     * Re-posts itself every POST_DELYED_DURATION until the list's first visible position is 0,
     * with no attempt limit, and then runs searchAfterModify.
     */
    private void setAfterModifyForSearch() {
        int start = listView.getFirstVisiblePosition();
        if (start != 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setAfterModifyForSearch();
                }
            }, POST_DELYED_DURATION);
        } else {
            searchAfterModify();
        }
    }

    /**
     * Polls after the jump to row 0 triggered by the removal branch. Once the list is at the top
     * it scrolls to positionToMove. It retries until the first visible row equals positionToMove,
     * or until attemps × POST_DELYED_DURATION reaches POST_DELYED_TOTAL_DURATION, and then runs
     * moveAfterModify either way.
     */
    private void setAfterModify(final int positionToMove, final int attemps) {
        int start = listView.getFirstVisiblePosition();
        // Issued only after the list has reached row 0; a target of 0 needs no further scroll.
        if (start == 0 && positionToMove != 0) {
            listView.setSelection(positionToMove);
        }
        if (start != positionToMove) {
            if (attemps * POST_DELYED_DURATION >= POST_DELYED_TOTAL_DURATION) {
                startPosition = start - 1;
                moveAfterModify();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setAfterModify(positionToMove, attemps + 1);
                    }
                }, POST_DELYED_DURATION);
            }
        } else {
            startPosition = start - 1;
            moveAfterModify();
        }
    }

    /**
     * Parks every snapshot view in the overlay at its recorded position without animating, so the
     * old items stay visible while the list jumps; the finishing pass attaches the animations
     * later.
     */
    private void viewsToMovingLayout() {
        for (Map.Entry<Integer, View> entry : currentViews.entrySet()) {
            int key = entry.getKey();
            CoordinateWithSize oldCoordinate = oldPositions.get(key);

            View view = currentViews.get(key);
            ViewMover.removeParent(view);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getWidth(), view.getHeight());
            params.leftMargin = oldCoordinate.x;
            params.topMargin = oldCoordinate.y - Tools.marginForAnimation;
            view.setLayoutParams(params);
            movingLayout.addView(view, params);
        }
    }


    @SuppressWarnings("unchecked")
    private void moveAfterModify() {
        viewSearching = false;
        // Rows are counted from the ListView's current children, since the scroll may have changed
        // how many are visible.
        int diffSize = listView.getChildCount();
        startPosition = listView.getFirstVisiblePosition();
        for (int i = 0; i < diffSize; i++) {
            ViewGroup row;
            viewsToMove.clear();
            RowInfo<BrowseData> info = itemsPerRow.get(startPosition + i);
            if (info != null) {
                List<BrowseData> rowItems = info.getItems();
                row = (ViewGroup) getView(startPosition + i, null, listView);
                ViewGroup oldRow = (ViewGroup) listView.getChildAt(i);
                for (int t = 0; t < row.getChildCount(); t++) {
                    final ViewMover vm = new ViewMover(row.getChildAt(t), oldRow, false);
                    viewsToMove.add(vm);
                }
                // The freshly built row is emptied as well, so its column layouts end up only in
                // the old shell after the moves.
                row.removeAllViews();
                oldRow.removeAllViews();
                for (ViewMover vm : viewsToMove) {
                    vm.move();
                }
                int views = 0;
                for (ViewMover vm : viewsToMove) {
                    ViewGroup icsWithViews = vm.getIcsWithChildren();
                    int viewChildren = icsWithViews.getChildCount();
                    for (int j = 0; j < viewChildren; j++) {
                        BrowseData bd = rowItems.get(views);
                        final View view = icsWithViews.getChildAt(j);
                        // Same split as in afterModify: snapshot items stay hidden under their
                        // overlay copy, and new items slide in.
                        if (oldPositions.containsKey(bd.hashCode())) {
                            if (view.getVisibility() != View.GONE) {
                                view.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (view.getVisibility() != View.GONE) {
                                view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        int modefyValue = 1;
                                        if (modifyMode == MODE_REMOVE_ITEMS) {
                                            modefyValue = 1;
                                        } else if (modifyMode == MODE_ADD_ITEMS) {
                                            modefyValue = -1;
                                        }
                                        int size = listViewHeight * modefyValue;
                                        Animation animation = new TranslateAnimation(size, 0, 0, 0);
                                        animation.setAnimationListener(new ViewMovingEndListener());
                                        animation.setDuration(animationTime);
                                        animations.add(animation);
                                        View parent = (View) view.getParent();
                                        if (parent == null) {
                                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                                            movingLayout.removeAllViews();
                                        } else {
                                            parent.startAnimation(animation);
                                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                                        }
                                        return true;
                                    }
                                });
                            }
                        }

                        views++;
                    }
                }
            }
        }
        /**
         * переместили новые элементы в новые позиции, теперь переносим элементы из старых позиций в
         * новые и запускаем анимацию
         */
        for (Map.Entry<Integer, View> entry : currentViews.entrySet()) {
            final int key = entry.getKey();
            final CoordinateWithSize oldCoordinate = oldPositions.get(key);
            final View view = currentViews.get(key);
            final int type = getIcsFirstItemType(view);
            if (view.getVisibility() == View.GONE) {
                continue;
            }
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final AnimationSet animation = new AnimationSet(true);
                    Animation translateAnimation = null;
                    ScaleAnimation scaleAnimation = null;
                    AlphaAnimation alphaAnimation = null;
                    CoordinateWithSize currentCoordinate;
                    currentCoordinate = getItemCoordinate(key, true);
                    if (currentCoordinate == null) {
                        if (type == FOLDER_TYPE) {
                            translateAnimation = AnimationUtils.loadAnimation(context, R.animator.remove_folder);
                        } else if (type == FILE_TYPE) {
                            translateAnimation = AnimationUtils.loadAnimation(context, R.animator.remove_item);
                        }
                    } else {
                        // Rows above the first visible one slide up; rows past the child count
                        // slide down. An index equal to the child count gets a null row and also
                        // slides down.
                        if (currentCoordinate.row - startPosition < 0) {
                            translateAnimation = new TranslateAnimation(0, 0, 0, -listViewHeight);
                        } else if (currentCoordinate.row - startPosition > diffSize) {
                            translateAnimation = new TranslateAnimation(0, 0, 0, listViewHeight);
                        } else {
                            ViewGroup row = (ViewGroup) listView.getChildAt(currentCoordinate.row - startPosition);

                            if (row != null) {
                                View itemView = null;
                                int viewNumber = 0; //Номер view в строке
                                for (int i = 0; i < row.getChildCount(); i++) {
                                    boolean needBreak = false;
                                    ViewGroup icsView = (ViewGroup) row.getChildAt(i);
                                    for (int j = 0; j < icsView.getChildCount(); j++) {
                                        if (viewNumber == currentCoordinate.column) {
                                            itemView = icsView.getChildAt(j);
                                            needBreak = true;
                                            break;
                                        }
                                        viewNumber++;
                                    }
                                    if (needBreak) {
                                        break;
                                    }
                                }
                                if (itemView == null) {
                                    return true;
                                }
                                int x = Tools.getRelativeLeft(itemView);
                                int y = Tools.getRelativeTop(itemView);

                                @SuppressWarnings("unchecked") MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> holder = (MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>) itemView.getTag();
                                if (holder == null) {
                                    return true;
                                }
                                BrowseData item = holder.getTag();
                                if (item == null) {
                                    return true;
                                }

                                int oldRowSpan = oldCoordinate.rowSpan;
                                int oldColumnSpan = oldCoordinate.columnSpan;
                                int curRowSpan = item.getRowSpan();
                                int curColumnSpan = item.getColumnSpan();
                                if (curRowSpan == oldRowSpan && curColumnSpan == oldColumnSpan) {
                                    translateAnimation = new TranslateAnimation(0, x - oldCoordinate.x, 0, y - oldCoordinate.y);
                                } else {
                                    float rowFactor = (float) curRowSpan / (float) oldRowSpan;
                                    float columnFactor = (float) curColumnSpan / (float) oldColumnSpan;
                                    translateAnimation = new TranslateAnimation(0, ((float) (x - oldCoordinate.x) / rowFactor), 0, ((float) (y - oldCoordinate.y) / columnFactor));
                                    scaleAnimation = new ScaleAnimation(1, rowFactor, 1, columnFactor);
                                    scaleAnimation.setDuration(animationTime);

                                    alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                                    alphaAnimation.setDuration(animationTime / 2);
                                    alphaAnimation.setStartOffset(animationTime);

                                    viewToChangeSize.add(view);
                                }
                            } else {
                                translateAnimation = new TranslateAnimation(0, 0, 0, listViewHeight);
                            }

                        }
                    }
                    if (translateAnimation != null) {
                        translateAnimation.setDuration(animationTime);
                        animation.addAnimation(translateAnimation);
                    }

                    if (scaleAnimation != null) {
                        animation.addAnimation(scaleAnimation);
                    }

                    if (alphaAnimation != null) {
                        animation.addAnimation(alphaAnimation);
                    }

                    animation.setAnimationListener(new ViewMovingEndListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.GONE);
                            super.onAnimationEnd(animation);
                        }
                    });

                    animations.add(animation);
                    view.startAnimation(animation);
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });

        }

    }

    /**
     * Finishing pass after the search jump. The list is now at row 0, so adapter rows 0 to
     * childCount - 1 are rebuilt and each item's new row number is used directly as a ListView
     * child index.
     */
    private void searchAfterModify() {
        long start;
        viewSearching = false;
        int diffSize = listView.getChildCount();
        for (int i = 0; i < diffSize; i++) {
            viewsToMove.clear();
            RowInfo<BrowseData> info = itemsPerRow.get(i);
            if (info != null) {
                List<BrowseData> rowItems = info.getItems();
                start = System.currentTimeMillis();
                final ViewGroup row = (ViewGroup) getView(i, null, listView);
                final ViewGroup oldRow = (ViewGroup) listView.getChildAt(i);
                for (int t = 0; t < row.getChildCount(); t++) {

                    ViewMover vm = new ViewMover(row.getChildAt(t), oldRow, false);
                    viewsToMove.add(vm);
                }
                row.removeAllViews();
                oldRow.removeAllViews();
                for (ViewMover vm : viewsToMove) {
                    vm.move();
                }
                int views = 0;
                for (ViewMover vm : viewsToMove) {
                    ViewGroup icsWithViews = vm.getIcsWithChildren();
                    int viewChildren = icsWithViews.getChildCount();
                    for (int j = 0; j < viewChildren; j++) {
                        BrowseData bd = rowItems.get(views);
                        final View view = icsWithViews.getChildAt(j);
                        // Same split as the other passes: snapshot items stay hidden under their
                        // overlay copy, and new items slide in.
                        if (oldPositions.containsKey(bd.hashCode())) {
                            if (view.getVisibility() != View.GONE) {
                                view.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (view.getVisibility() != View.GONE) {
                                view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                                    @Override
                                    public boolean onPreDraw() {
                                        int modefyValue = 1;
                                        if (modifyMode == MODE_REMOVE_ITEMS) {
                                            modefyValue = 1;
                                        } else if (modifyMode == MODE_ADD_ITEMS) {
                                            modefyValue = -1;
                                        }
                                        int size = listViewHeight * modefyValue;
                                        Animation animation = new TranslateAnimation(size, 0, 0, 0);
                                        animation.setAnimationListener(new ViewMovingEndListener());
                                        animation.setDuration(animationTime);
                                        animations.add(animation);
                                        View parent = (View) view.getParent();
                                        if (parent == null) {
                                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                                            movingLayout.removeAllViews();
                                        } else {
                                            parent.startAnimation(animation);
                                            view.getViewTreeObserver().removeOnPreDrawListener(this);
                                        }
                                        return true;
                                    }
                                });
                            }
                        }
                        views++;
                    }
                }
                // Logs how many milliseconds rebuilding this row took, under the tag "www".
                Log.d("www", "view moved: " + (System.currentTimeMillis() - start));

            }
        }

        /**
         * переместили новые элементы в новые позиции, теперь переносим элементы из старых позиций в
         * новые и запускаем анимацию
         */
        for (Map.Entry<Integer, View> entry : currentViews.entrySet()) {
            final int key = entry.getKey();
            final CoordinateWithSize oldCoordinate = oldPositions.get(key);
            final View view = currentViews.get(key);
            final int type = getIcsFirstItemType(view);
            if (view.getVisibility() == View.GONE) {
                continue;
            }
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    final AnimationSet animation = new AnimationSet(true);
                    Animation translateAnimation = null;
                    ScaleAnimation scaleAnimation = null;
                    AlphaAnimation alphaAnimation = null;
                    CoordinateWithSize currentCoordinate;
                    currentCoordinate = getItemCoordinate(key, true);
                    if (currentCoordinate == null) {
                        if (type == FOLDER_TYPE) {
                            translateAnimation = AnimationUtils.loadAnimation(context, R.animator.remove_folder);
                        } else if (type == FILE_TYPE) {
                            translateAnimation = AnimationUtils.loadAnimation(context, R.animator.remove_item);
                        }
                    } else {
                        // Because the list starts at row 0, the new row number is compared
                        // straight against the child count: rows past it slide down, and rows
                        // within it are looked up as children.
                        if (currentCoordinate.row < 0) {
                            translateAnimation = new TranslateAnimation(0, 0, 0, -listViewHeight);
                        } else if (currentCoordinate.row > diffSize) {
                            translateAnimation = new TranslateAnimation(0, 0, 0, listViewHeight);
                        } else {
                            ViewGroup row = (ViewGroup) listView.getChildAt(currentCoordinate.row);

                            if (row != null) {
                                View itemView = null;
                                int viewNumber = 0; //Номер view в строке
                                for (int i = 0; i < row.getChildCount(); i++) {
                                    boolean needBreak = false;
                                    ViewGroup icsView = (ViewGroup) row.getChildAt(i);
                                    for (int j = 0; j < icsView.getChildCount(); j++) {
                                        if (viewNumber == currentCoordinate.column) {
                                            itemView = icsView.getChildAt(j);
                                            needBreak = true;
                                            break;
                                        }
                                        viewNumber++;
                                    }
                                    if (needBreak) {
                                        break;
                                    }
                                }
                                if (itemView == null) {
                                    return true;
                                }
                                int x = Tools.getRelativeLeft(itemView);
                                int y = Tools.getRelativeTop(itemView);

                                @SuppressWarnings("unchecked") MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> holder = (MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>) itemView.getTag();
                                if (holder == null) {
                                    return true;
                                }
                                BrowseData item = holder.getTag();
                                if (item == null) {
                                    return true;
                                }

                                int rowSpan = oldCoordinate.rowSpan;
                                int columnSpan = oldCoordinate.columnSpan;
                                int bdRowSpan = item.getRowSpan();
                                int bdColumnSpan = item.getColumnSpan();
                                if (bdRowSpan == rowSpan && bdColumnSpan == columnSpan) {
                                    translateAnimation = new TranslateAnimation(0, x - oldCoordinate.x, 0, y - oldCoordinate.y);
                                } else {
                                    float rowFactor = (float) bdRowSpan / rowSpan;
                                    float columnFactor = (float) bdColumnSpan / columnSpan;
                                    translateAnimation = new TranslateAnimation(0, ((float) (x - oldCoordinate.x) / rowFactor), 0, ((float) (y - oldCoordinate.y) / columnFactor));
                                    scaleAnimation = new ScaleAnimation(1, rowFactor, 1, columnFactor);
                                    scaleAnimation.setDuration(animationTime);

                                    alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                                    alphaAnimation.setInterpolator(new DecelerateInterpolator());
                                    alphaAnimation.setDuration(animationTime / 2);
                                    alphaAnimation.setStartOffset(animationTime);

                                    viewToChangeSize.add(view);
                                }
                            } else {
                                translateAnimation = new TranslateAnimation(0, 0, 0, listViewHeight);
                            }

                        }
                    }
                    if (translateAnimation != null) {
                        translateAnimation.setDuration(animationTime);
                        animation.addAnimation(translateAnimation);
                    }

                    if (scaleAnimation != null) {
                        animation.addAnimation(scaleAnimation);
                    }

                    if (alphaAnimation != null) {
                        animation.addAnimation(alphaAnimation);
                    }

                    animation.setAnimationListener(new ViewMovingEndListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            view.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            view.setVisibility(View.GONE);
                            super.onAnimationEnd(animation);
                        }
                    });

                    animations.add(animation);
                    view.startAnimation(animation);
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });

        }

    }

    /**
     * True only when every row in the range exists in both oldItemsPerRow and itemsPerRow, with
     * the same number of items and pairwise equal items in order. For example, a row that lost one
     * item gives false, and an empty range gives true.
     */
    private boolean checkItems(int startPosition, int diffPositions) {
        for (int i = startPosition; i < (startPosition + diffPositions); i++) {
            RowInfo<BrowseData> oldRowInfo = oldItemsPerRow.get(i);
            RowInfo<BrowseData> currentRowInfo = itemsPerRow.get(i);

            if (oldRowInfo == null || currentRowInfo == null) {
                return false;
            }

            List<BrowseData> oldRowItems = oldRowInfo.getItems();
            List<BrowseData> currentRowItems = currentRowInfo.getItems();

            int oldSize = oldRowItems.size();
            int currentSize = currentRowItems.size();
            if (oldSize != currentSize) {
                return false;
            } else {
                for (int j = 0; j < oldSize; j++) {
                    if (!oldRowItems.get(j).equals(currentRowItems.get(j))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Cancels and resets every tracked animation; the list itself is kept until modifyView clears
     * it.
     */
    protected void cancelAnimations() { //Прерываем существующие анимации, перед изменением позиций
        for (Animation animation : animations) {
            animation.cancel();
            animation.reset();
        }
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    private View findOrInitializeViewForRow(BrowseData bd) {
        int position = items.indexOf(bd);
        View view = currentViews.get(bd.hashCode());
        IcsLinearLayout childLayout = null;
        if (view == null) {
            childLayout = linearLayoutPool.get();
            childLayout.setOrientation(LinearLayout.VERTICAL);
            childLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT));
            View itemView = delegateAdapterSparseArray.get(bd.getType()).getViewWithHolder(context, position);
            itemView.setLayoutParams(new LinearLayout.LayoutParams(getRowWidth(bd), getRowHeight(bd)));
            childLayout.addView(itemView);
            view = childLayout;
        }
        MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> holder = (MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>) view.getTag();
        holder.setTagAndBindView(bd, position);
        return view;
    }

    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    private View initializeViewForRow(BrowseData bd) {
        int position = items.indexOf(bd);
        IcsLinearLayout childLayout = linearLayoutPool.get();
        childLayout.setOrientation(LinearLayout.VERTICAL);
        childLayout.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.MATCH_PARENT));
        View itemView = delegateAdapterSparseArray.get(bd.getType()).getViewWithHolder(context, position);
        itemView.setLayoutParams(new LinearLayout.LayoutParams(getRowWidth(bd), getRowHeight(bd)));
        childLayout.addView(itemView);
        MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> holder = (MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>) itemView.getTag();
        holder.setTagAndBindView(bd, position);
        return childLayout;
    }


    /**
     * Linear scan over every row of the chosen map; it returns the row key and the item's index in
     * that row, with x and y left at 0. With duplicate hashCodes the first match in map order
     * wins, and an absent item gives null.
     */
    public CoordinateWithSize getItemCoordinate(int hashCode, boolean inNewItems) {
        for (Map.Entry<Integer, RowInfo<BrowseData>> entry : (inNewItems ? itemsPerRow : oldItemsPerRow).entrySet()) {
            RowInfo<BrowseData> row = entry.getValue();
            List<BrowseData> list = row.getItems();
            for (int j = 0; j < list.size(); j++) {
                BrowseData bd = list.get(j);
                if (bd.hashCode() == hashCode) {
                    return new CoordinateWithSize(0, 0, entry.getKey(), j, bd.getRowSpan(), bd.getColumnSpan());
                }
            }
        }
        return null;
    }

    /**
     * Same scan as getItemCoordinate, but it returns the item itself, or null when no item has
     * this hashCode.
     */
    public BrowseData getItemByHashCode(int hashCode, boolean inNewItems) {
        for (Map.Entry<Integer, RowInfo<BrowseData>> entry : (inNewItems ? itemsPerRow : oldItemsPerRow).entrySet()) {
            RowInfo<BrowseData> row = entry.getValue();
            List<BrowseData> list = row.getItems();
            for (int j = 0; j < list.size(); j++) {
                BrowseData bd = list.get(j);
                if (bd.hashCode() == hashCode) {
                    return bd;
                }
            }
        }
        return null;
    }


    /**
     * A missing row raises a NullPointerException that is logged and turned into null; an index
     * beyond the row's items is not caught.
     */
    public BrowseData getItemByCoordinate(Coordinate c) {
        BrowseData data = null;
        try {
            data = itemsPerRow.get(c.row).getItems().get(c.column);
        } catch (NullPointerException e) {
            Log.d("DefaultPDFAdapter", "null in getItemByCoordinate");
        }
        return data;
    }

    /**
     * The view must carry a ViewHolder tag bound to a non-null item, otherwise this throws.
     */
    @SuppressWarnings("unchecked")
    public int getIcsFirstItemType(View view) {
        final MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> holder = (MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>) view.getTag();
        final BrowseData bd = holder.getTag();
        return bd.getType();
    }


    /**
     * Every slide-in and move animation ends by calling setNewPositions; needSetNewPositions lets
     * only the first call run the cleanup.
     */
    public class ViewMovingEndListener extends MyAnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {
            setNewPositions();
        }

    }

    @Override
    public void setNewPositions() {
        if (needSetNewPositions) {
            needSetNewPositions = false;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < movingLayout.getChildCount(); i++) {
                        final View child = movingLayout.getChildAt(i);
                        if (viewToChangeSize.contains(child)) {
                            child.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (child.getVisibility() != View.GONE) {
                                        Tools.clearViewAnimationAndSetVisibility(child, View.INVISIBLE);
                                    }
                                }
                            }, animationTime / 2);
                        } else {
                            if (child.getVisibility() != View.GONE) {
                                Tools.clearViewAnimationAndSetVisibility(child, View.INVISIBLE);
                            }
                        }

                    }
                    movingLayout.removeAllViews();
                    for (int i = 0; i < listView.getChildCount(); i++) {
                        ViewGroup row = (ViewGroup) listView.getChildAt(i);
                        for (int j = 0; j < row.getChildCount(); j++) {
                            ViewGroup icsWithViews = (ViewGroup) row.getChildAt(j);
                            for (int k = 0; k < icsWithViews.getChildCount(); k++) {
                                View view = icsWithViews.getChildAt(k);
                                if (view.getVisibility() != View.GONE) {
                                    view.setVisibility(View.VISIBLE);
                                }

                            }
                        }
                    }
                    // NO_MODE matches none of the modes checked in modifyView.
                    modifyMode = NO_MODE;
                    // The grid's viewScrolling and viewModifying flags are cleared here, the same
                    // pair modifyView clears on its non-animated paths.
                    listView.viewScrolling = false;
                    listView.viewModifying = false;
                    adapterListener.checkItemsCount();
                }
            });
        }
    }


    /**
     * Finds the first folder with this path and collects the non-folder items after it up to the
     * next folder, plus the folder itself when removeDir is set. For example, [folder a, x, y,
     * folder b] with "a" and removeDir false removes x and y. It returns true only when something
     * was collected.
     */
    public boolean removeDirItems(String dirName, boolean removeDir) {
        int k = -1;
        for (int i = 0; i < items.size(); i++) {
            BrowseData item = items.get(i);
            if (item.getType() == FOLDER_TYPE && item.getPath().equals(dirName)) {
                k = i;
                break;
            }
        }
        if (k >= 0) {
            List<BrowseData> itemsToRemove = new ArrayList<>();
            if (removeDir) {
                itemsToRemove.add(items.get(k));
            }
            for (int j = k + 1; j < items.size(); j++) {
                BrowseData item = items.get(j);
                if (item.getType() == FOLDER_TYPE) {
                    break;
                }
                itemsToRemove.add(item);
            }

            if (itemsToRemove.size() > 0) {
                items.removeAll(itemsToRemove);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Inserts the items at the matching folder's index, so they land before that folder. A match
     * at index 0 falls through to the position check, just as no match does; then any non-negative
     * position puts the items at the front, and an empty list or a negative position returns
     * false.
     */
    public boolean addDirItems(String dirName, List<BrowseData> itemsToAdd, int position) {
        if (itemsToAdd.size() > 0) {
            int k = -1;
            for (int i = 0; i < items.size(); i++) {
                BrowseData item = items.get(i);
                if (item.getType() == FOLDER_TYPE && item.getPath().equals(dirName)) {
                    k = i;
                    break;
                }
            }

            if (k > 0) {
                items.addAll(k, itemsToAdd);
                return true;
            }
            if (position >= 0) {
                items.addAll(0, itemsToAdd);
                return true;
            }
            return false;
        }
        return false;
    }




    @Override
    protected MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> createHolderForSingleView(View mainView) {
        return new MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>() {

            @Override
            public void bindView(BrowseData item) {

            }

            @Override
            public void simpleBindView(BrowseData item) {

            }

            @Override
            public void open() {

            }

            @Override
            public void select() {

            }
        };
    }
}
