/*
 * Shows a grid of the device's PDF documents, grouped under folder headers and a recent group, and
 * lets the user open, search, share or delete them. onResume restores state from the activity's
 * intent, reads the known files from DatabaseManager and passes them to startLoader. startLoader
 * either starts the static DataLoadTask, which walks the file system from "/", stores new files in
 * the database and pushes the database list to the adapter, or reconnects an existing task to this
 * fragment's new adapter and listener. A RecursiveFileObserver, started in the background from
 * onCreateView, triggers a fresh load when a ".pdf" file or a directory is created after a scan
 * has finished. Search text goes through SearchQueryListener, makeSearch and searchEnOrRus, and
 * the Selector drives multi-selection through an ActionMode; onPause writes scroll position,
 * search, selection and collapsed folders back into the intent so onResume can restore them.
 */
package ru.dordevia.pdfreader.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import ru.dordevia.lifetools.adapter.MultiplyBaseDelegateAdapter;
import ru.dordevia.lifetools.interfaces.DelegateAdapter;
import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.activity.ReadActivity;
import ru.dordevia.pdfreader.adapter.DefaultPDFAdapter;
import ru.dordevia.pdfreader.adapter.asymmetric.AsymmetricGridView;
import ru.dordevia.pdfreader.adapter.asymmetric.AsymmetricGridViewAdapter;
import ru.dordevia.pdfreader.adapter.asymmetric.IAsymmetricAdapterListener;
import ru.dordevia.pdfreader.adapter.asymmetric.RowInfo;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.data.FolderData;
import ru.dordevia.pdfreader.light.R;
import ru.dordevia.pdfreader.service.PDFCoreService;
import ru.dordevia.pdfreader.tools.DatabaseManager;
import ru.dordevia.pdfreader.tools.MediaFile;
import ru.dordevia.pdfreader.tools.PDFPreviewDownloadTask;
import ru.dordevia.pdfreader.tools.PDFPreviewTaskManager;
import ru.dordevia.pdfreader.tools.RecursiveFileObserver;
import ru.dordevia.pdfreader.tools.Thumbnailer;

@SuppressLint("DefaultLocale")
public class BrowseFragment extends Fragment implements Constants {

    /**
     * Static so that one scan survives the fragment being recreated; startLoader reuses it and
     * points it at the new adapter, listener and activity instead of starting a second scan.
     */
    private static DataLoadTask loaderTask = null;

    public List<BrowseData> filesDBFragment;
    public List<BrowseData> valuesFragment;

    /**
     * Names each thread "AsyncTask #n", with n counting up from 1 for this fragment instance.
     */
    private final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Bounded work queue: at most 8 tasks wait here before the pool grows toward its maximum size.
     */
    private final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<>(8);

    /**
     * Pool sizes and keep-alive seconds come from Constants.
     */
    private final Executor browseExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);

    private DefaultPDFAdapter adapter;
    private IAsymmetricAdapterListener adapterListener;
    private FrameLayout frames;
    private AsymmetricGridView asymGridView;
    private ProgressBar progressLoad;
    private RecursiveFileObserver recursiveObserver;
    private TextView infoText;
    /**
     * Owns the multi-select ActionMode; created in onCreateView and rewired by setSelector on each
     * startLoader call.
     */
    private Selector selector;
    private SearchView searchView;
    private SearchQueryListener searchQueryListener;
    /**
     * savedPath and savedFolder name the first item of the first visible row, so getPosition can
     * scroll back to it after a reload.
     */
    private String savedPath;
    private String savedFolder;
    private Context context;
    /**
     * Orientation read in onCreateView; passed to DatabaseManager.getAllFiles so the file list is
     * laid out for the current screen.
     */
    private int orientation;
    /**
     * Set when files are shared; onResume then reloads the full list rather than search results.
     */
    private boolean isSharing;
    /**
     * Static because the static DataLoadTask reads it to stop scan updates from replacing search
     * results.
     */
    private static boolean searchMode;
    private String searchString = "";
    /**
     * Paths of collapsed folders; applied to every freshly loaded list by addMinimize and
     * persisted by onPause.
     */
    private ArrayList<String> minimizedItems = new ArrayList<>();
    /**
     * Paths of the selected files outside the recent group; restored from the intent in onResume
     * and written back in onPause.
     */
    private ArrayList<String> checkedItemsArray;
    private DisplayMetrics metrics;
    /**
     * Row to scroll to once the adapter has laid out all items; 0 means the saved position has not
     * been applied yet.
     */
    private int position;
    private PDFPreviewTaskManager previewTaskManager;
    /**
     * True while selected files are being deleted; while set, opening and selecting items are
     * ignored.
     */
    private boolean isInDeleteMode = false;
    private MenuItem searchBook;
    /**
     * True once a non-empty query has been searched, so clearing the query or closing the search
     * reloads the full list.
     */
    private boolean searchIsNotEmpty;

    /**
     * Window features have to be requested before the activity's content is set, so they are
     * requested before super.onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Activity activity = getActivity();
        activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        activity.requestWindowFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
    }

    @SuppressLint("NewApi")
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Search always starts off; onResume sets it again from the intent if a search was active.
        searchMode = false;

        context = inflater.getContext();
        // Loads thumbnails in the background; bindView asks it for cached bitmaps by item hash
        // code.
        previewTaskManager = new PDFPreviewTaskManager(context);
        setHasOptionsMenu(true);
        frames = (FrameLayout) inflater.inflate(R.layout.browse_layout, null);
        asymGridView = (AsymmetricGridView) frames.findViewById(R.id.grid);
        progressLoad = (ProgressBar) frames.findViewById(R.id.progress);

        Activity activity = getActivity();
        if (activity != null) {
            activity.setTitle(R.string.title_browse);
        }

        // With no stored paths the selector stays empty and no action mode is started.
        selector = new Selector(checkedItemsArray);

        activity.setProgressBarIndeterminateVisibility(false);
        infoText = (TextView) frames.findViewById(R.id.infoText);

        // Shared layout values are kept in static fields of Tools, which other classes read.
        Tools.marginForAnimation =
                context.getResources().getDimensionPixelSize(R.dimen.animation_margin);

        // Two delegates keyed by view type: FILE_TYPE entries use ItemViewer and FOLDER_TYPE
        // entries use FolderViewer.
        DelegateAdapter<BrowseData> itemViewer = new ItemViewer();
        DelegateAdapter<FolderData> folderViewer = new FolderViewer();
        SparseArray<DelegateAdapter> array = new SparseArray<>();
        array.put(FILE_TYPE, itemViewer);
        array.put(FOLDER_TYPE, folderViewer);

        // Callbacks from the adapter as it lays out rows and items.
        adapterListener = new IAsymmetricAdapterListener() {

            @Override
            public void calculationStart() {
            }

            // Once every item is laid out and no position has been applied yet, stops any fling,
            // jumps to the row found by getPosition and fades the grid in.
            @Override
            public void calculationFinished(boolean apendAllItems) {
                if (apendAllItems) {
                    if (position == 0) {
                        asymGridView.smoothScrollBy(0, 0);

                        position = getPosition();
                        asymGridView.setSelection(position);

                        Tools.changeViewVisability(asymGridView, View.VISIBLE, 100);
                    }
                }

                // Makes sure the grid is shown after any layout pass, even when the saved position
                // was already applied.
                if (asymGridView.getVisibility() != View.VISIBLE)
                    Tools.changeViewVisability(asymGridView, View.VISIBLE, 100);
            }

            // On an empty adapter, hides the grid and shows either the info text, when the scan
            // has finished, or the loading spinner while it is still running.
            @Override
            public void checkItemsCount() {
                if (adapter.getItemsCount() <= 0) {
                    asymGridView.setVisibility(View.GONE);

                    if (loaderTask != null && loaderTask.isFinished()) {
                        Tools.changeViewVisability(progressLoad, View.GONE, 100);
                        Tools.changeViewVisability(infoText, View.VISIBLE, 100);
                    } else {
                        Tools.changeViewVisability(progressLoad, View.VISIBLE, 100);
                        Tools.changeViewVisability(infoText, View.GONE, 100);
                    }

                }
            }

            // Stops scrolling, drops focus from the search field and hides the soft keyboard.
            @Override
            public void clearKeyBoard() {
                asymGridView.smoothScrollBy(0, 0);
                searchView.clearFocus();
                Tools.hideKeyboard(searchView);
            }
        };

        // The column layout and thumbnail size are chosen from this orientation.
        orientation = activity.getResources().getConfiguration().orientation;

        if (activity != null) {

            // Resets dirHight to its default before the orientation branch overrides it.
            metrics = Tools.getMetrics(activity);
            Tools.dirHight = Tools.DIR_DEFAULT_HIGHT;

            // Portrait and landscape differ only in column constants and in the dimension dirHight
            // is divided by.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {

                Tools.columns = Tools.PORT_COLUMNS;
                Tools.fileColumns = Tools.FILE_COLUMNS_PORT_HIGHT;
                // Files per row is the grid column count divided by the columns one file spans.
                Tools.itemsInRow = Tools.columns / Tools.FILE_COLUMNS_PORT_HIGHT;

                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Tools.width = metrics.widthPixels;
                Tools.height = metrics.heightPixels;

                float ydpi = metrics.ydpi;
                // For example, ydpi 480 and a height of 1920 px give (int)(24 × 480 / 1920) = 6.
                Tools.dirHight = (int) (24f * ydpi / Tools.height);

                // Thumbnail height is 40% of the shorter screen side, e.g. 1080 × 1920 gives
                // (int)(1080 / 2.5) = 432 px.
                Thumbnailer.TH_H = (int) (Math.min(Tools.width, Tools.height)
                        / 2.5f);

                Tools.countIconSize(orientation, metrics.densityDpi, Tools.width, Tools.height);

            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

                Tools.columns = Tools.LAND_COLUMNS;

                Tools.fileColumns = Tools.FILE_COLUMNS_LAND_HIGHT;
                Tools.itemsInRow = Tools.columns / Tools.FILE_COLUMNS_LAND_HIGHT;

                activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                Tools.width = metrics.widthPixels;
                Tools.height = metrics.heightPixels;

                float ydpi = metrics.ydpi;
                // In landscape the same formula divides by the width, e.g. ydpi 480 and width 1920
                // give 6.
                Tools.dirHight = (int) (24f * ydpi / Tools.width);

                Thumbnailer.TH_H = (int) (Math.min(Tools.width, Tools.height)
                        / 2.5f);

                Tools.countIconSize(orientation, metrics.densityDpi, Tools.width, Tools.height);
            }
        }

        // The adapter starts empty and is filled by startLoader from onResume; the last argument
        // tells it whether the fragment is being restored from saved state.
        adapter = new DefaultPDFAdapter(activity, array, asymGridView, new ArrayList<BrowseData>(),
                adapterListener, savedInstanceState != null);
        asymGridView.setRequestedColumnCount(Tools.columns);
        asymGridView.setRequestedHorizontalSpacing(Tools.dpToPx(context, 0));
        asymGridView.setAdapter(adapter);
        asymGridView.setDividerHeight(0);
        asymGridView.setDebugging(false);

        // Starts the file observer off the UI thread; cancelled and stopped in onDestroy.
        observerTask.execute();

        return frames;
    }

    /**
     * Finds the root directory and starts watching it recursively for created entries.
     */
    AsyncTask<Void, Void, Void> observerTask = new AsyncTask<Void, Void, Void>() {

        @Override
        protected Void doInBackground(Void... arg0) {

            Tools.getRootDirectory(new File("/"));
            // Only CREATE events are watched, so new files and directories reload the list, while
            // deletions do not.
            recursiveObserver = new RecursiveFileObserver(Tools.rootDir, FileObserver.CREATE) {

                public void onEvent(int event, String path) {
                    if (path != null) {
                        // A new ".pdf" reloads only after the current scan has finished; events
                        // arriving during a scan, or before any scan, do not start a reload here.
                        if (path.endsWith(".pdf") && loaderTask != null && loaderTask.isFinished()) {
                            // Clearing the static task makes startLoader build a new DataLoadTask,
                            // which scans again.
                            loaderTask = null;
                            // The database read runs in the background and startLoader runs on the
                            // UI thread in onPostExecute.
                            startLoaderTask = new AsyncTask<Void, Void, List<BrowseData>>() {

                                @Override
                                protected List<BrowseData> doInBackground(
                                        Void... params) {
                                    return DatabaseManager.getInstance(context)
                                            .getAllFiles(orientation, true);
                                }

                                @Override
                                protected void onPostExecute(
                                        List<BrowseData> files) {
                                    // getActivity() may be null here once the fragment is
                                    // detached; startLoader then skips the title-bar spinner for
                                    // the new task.
                                    startLoader(getActivity(), files);
                                }

                            };

                            startLoaderTask.executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            // a new directory may contain PDF files, so reload as for a new PDF
                            if (new File(path).isDirectory()) {
                                // Passes a made-up name ending in ".pdf" so the reload check above
                                // runs for the new directory.
                                onEvent(FileObserver.CREATE, "file.pdf");
                            }
                        }
                    }
                }
            };

            recursiveObserver.startWatching();
            return null;
        }
    };

    /**
     * Shows the files from the database at once and makes sure a DataLoadTask feeds later scan
     * results into this fragment's adapter. Callers pass either the full database list or search
     * results.
     */
    private void startLoader(Activity activity, List<BrowseData> filesFromDB) {

        // The listener applies collapsed folders to each list the task delivers, and when the scan
        // ends it sorts out the info text, the spinner and any active search.
        DataLoadTask.Listener dataLoadListener = new DataLoadTask.Listener() {

            @Override
            public void onLoadTaskFinished(List<BrowseData> allFiles) {
                addMinimize(allFiles);
            }

            @Override
            public void onLoadTaskFinishedWithFileNotFound(boolean hasFiles) {

                // An empty database after a full scan means nothing was found, so the info text
                // replaces the spinner.
                if (!hasFiles) {
                    Tools.changeViewVisability(progressLoad, View.GONE, TEXT_AND_PROGRESS_ANIMATION_DURATION);
                    Tools.changeViewVisability(infoText, View.VISIBLE, TEXT_AND_PROGRESS_ANIMATION_DURATION);
                }

                // With the search set up, reruns the current query against the now complete
                // database and adds the hits only when there are more than the adapter already
                // shows.
                if (searchQueryListener != null && searchView != null) {

                    List<BrowseData> searched = searchEnOrRus(searchView.getQuery().toString());

                    if (searched != null && adapter != null && searched.size() > adapter.getItemsCount()) {
                        adapter.appendItems(searched, DefaultPDFAdapter.MODE_ADD_ITEMS, true);
                    } else {
                        Tools.changeViewVisability(progressLoad, View.GONE, TEXT_AND_PROGRESS_ANIMATION_DURATION);
                        if (searched == null || searched.isEmpty())
                            Tools.changeViewVisability(infoText, View.VISIBLE, TEXT_AND_PROGRESS_ANIMATION_DURATION);

                    }
                }

            }
        };

        // No task yet: start a new scan. Otherwise the existing static task is reused and only
        // rewired.
        if (loaderTask == null) {
            if (activity != null) {
                activity.setProgressBarIndeterminateVisibility(true);
            }

            // A non-empty database seeds the task with the known files (first = false); an empty
            // one makes the task's first updates fill the adapter directly.
            if (filesFromDB.size() > 0) {
                loaderTask = new DataLoadTask(activity, filesFromDB);
            } else {
                loaderTask = new DataLoadTask(activity);
            }

            loaderTask.setListener(dataLoadListener);
            // Known files appear immediately in MODE_CREATE, before the scan has found anything.
            adapter.appendItems(filesFromDB, DefaultPDFAdapter.MODE_CREATE, false);
            loaderTask.setReceiver(adapter);

            // The scan runs through the lifetools Executor.
            ru.dordevia.lifetools.task.Executor.execute(loaderTask, new Void[0]);

        } else {
            // Reused task: the list is shown synchronously, collapsed folders are applied first,
            // and selection and delete mode are restored from the stored paths.
            addMinimize(filesFromDB);
            // Copied before appending, so the selector matches stored paths against a list of its
            // own.
            List<BrowseData> files = new ArrayList<>(filesFromDB);
            adapter.appendItemsWithoutAsynk(filesFromDB, false, true);
            selector.updateSelector(checkedItemsArray, files);
            // Deletion was in progress when the fragment went away, so it is started again on the
            // restored selection.
            if (isInDeleteMode) selector.startDeleteMode(selector.actionMode);
            // The static task still points at the previous fragment's adapter, listener and
            // activity, so all three are replaced.
            loaderTask.setReceiver(adapter);
            loaderTask.setListener(dataLoadListener);
            loaderTask.setContext(activity);
            // A finished task sends no more updates, so the spinner and the empty state are
            // handled here.
            if (loaderTask.isFinished()) {
                activity.setProgressBarIndeterminateVisibility(false);

                if (files.size() == 0) {
                    Tools.changeViewVisability(progressLoad, View.GONE, 100);
                    Tools.changeViewVisability(infoText, View.VISIBLE, 100);
                }

            } else {
                activity.setProgressBarIndeterminateVisibility(true);
            }
        }

        // Re-enables the task's UI updates, which onStop turned off.
        loaderTask.isFragmentStopped = false;
        setSelector(selector);

    }

    /**
     * Restores state that onPause wrote into the activity's intent, then loads either all files or
     * the saved search results.
     */
    @Override
    public void onResume() {
        super.onResume();

        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        DatabaseManager manager = DatabaseManager.getInstance(context);

        // The folder is read only when a path was saved, so a missing path keeps the current
        // values.
        if (intent.getStringExtra(SAVED_PATH) != null) {
            savedFolder = intent.getStringExtra(SAVED_FOLDER);
            savedPath = intent.getStringExtra(SAVED_PATH);
        }

        if (intent.getCharSequenceExtra(SAVED_SEARCH_STRING) != null) {
            searchString = intent.getCharSequenceExtra(SAVED_SEARCH_STRING).toString();
        }
        searchMode = intent.getBooleanExtra(SAVED_SEARCH_MODE, false);
        isInDeleteMode = intent.getBooleanExtra(SAVED_DELETE_MODE, false);

        // Replaces the collapsed set with the stored one only when the intent carries it.
        if (intent.getStringArrayListExtra(STATE_MINIMIZE) != null) {
            minimizedItems.clear();
            minimizedItems.addAll(intent
                    .getStringArrayListExtra(STATE_MINIMIZE));
        }

        // Missing stored selection becomes an empty list so Selector.add and remove can always use
        // it.
        checkedItemsArray = intent
                .getStringArrayListExtra(STATE_ACTION);

        if (checkedItemsArray == null) {
            checkedItemsArray = new ArrayList<>();
        }

        // Spinner shows only when nothing is listed yet; the info text starts hidden and is shown
        // later by the loaders.
        progressLoad.setVisibility(adapter.getItemsCount() > 0 ? View.GONE : View.VISIBLE);
        infoText.setVisibility(View.GONE);

        if (adapter.getCount() == 0) {
            asymGridView.setVisibility(View.GONE);
        }

        // Clears the applied position so the next complete layout scrolls back to the saved row
        // again.
        position = 0;

        // After sharing, the full list is reloaded, whatever search was active, and the share flag
        // is cleared.
        if (isSharing && adapter.getItemsCount() > 0
                || intent.getBooleanExtra(STATE_SHARE, false)) {
            startLoader(activity, manager.getAllFiles(orientation, true));
            isSharing = false;
        } else {
            // A restored non-empty search loads only matching files; otherwise every file is
            // loaded.
            if (searchMode && searchString != null && !searchString.isEmpty()) {

                List<BrowseData> filesFromDB = searchEnOrRus(searchString);
                startLoader(activity, filesFromDB);

            } else {

                List<BrowseData> files = manager.getAllFiles(orientation, true);
                startLoader(activity, files);

            }
        }

    }

    /**
     * The static task keeps running after stop, but the flag makes it drop adapter updates;
     * thumbnail loading is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (loaderTask != null) {
            loaderTask.isFragmentStopped = true;
        }

        if (previewTaskManager != null) {
            previewTaskManager.stop();
        }
    }

    /**
     * Stops the background setup task and the file observer so no further reloads start after
     * destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (observerTask != null) {
            observerTask.cancel(true);
        }

        if (recursiveObserver != null) {
            recursiveObserver.stopWatching();
        }
    }

    /**
     * Writes position, search, selection and collapsed folders into the activity's intent;
     * onResume reads them back.
     */
    @Override
    public void onPause() {
        super.onPause();

        Intent intent = getActivity().getIntent();

        intent.putExtra(STATE_SHARE, isSharing);

        if (asymGridView != null) {
            // Stops scrolling so the first visible row read by saveState does not change while it
            // is read.
            asymGridView.smoothScrollBy(0, 0);
            saveState(intent);

        }

        // A reload queued by the observer is dropped; its onPostExecute would otherwise call
        // startLoader on a paused fragment.
        if (startLoaderTask != null) {
            startLoaderTask.cancel( true);
        }

        if (selector != null) {
            // Reset because updateSelector counts the restored items again from zero on the next
            // startLoader.
            selector.countOfCheckedItems = 0;

            intent.putStringArrayListExtra(STATE_ACTION,
                    checkedItemsArray);

        }

        // Written as a separate copy of minimizedItems.
        ArrayList<String> newMinimizeItems = new ArrayList<>(
                minimizedItems);
        intent.putStringArrayListExtra(STATE_MINIMIZE,
                newMinimizeItems);

        // The search string is stored only once the search view exists.
        if (searchView != null && searchString != null) {
            intent.putExtra(SAVED_SEARCH_STRING, searchString);
        }
        intent.putExtra(SAVED_SEARCH_MODE, searchMode);
        intent.putExtra(SAVED_DELETE_MODE, isInDeleteMode);
    }

    /**
     * Finds the row of the item saved by saveState. Returns 0 when nothing is saved or the adapter
     * holds 5 items or fewer, and the current position when the item is not found.
     */
    public int getPosition() {
        int i = 0;
        // For example, if savedPath is in the sixth row (index 5), the loops reach i = 5 and
        // return it, and calculationFinished selects row 5.
        if (savedPath != null && adapter.getItemsCount() > 5) {

            for (i = 0; i < adapter.itemsPerRow.size(); i++) {

                RowInfo<BrowseData> rowInfo = adapter.itemsPerRow.get(i);
                for (int j = 0; j < rowInfo.getItems().size(); j++) {
                    BrowseData bd = rowInfo.getItems().get(j);
                    // A file from another folder ends the scan of this row; folder headers, with a
                    // null dir, go on to the path comparison.
                    if (bd.getDir() != null && !bd.getDir().equals(savedFolder)) {
                        break;
                    } else if (bd.getPath().equals(savedPath)) {
                        return i;
                    }

                }
            }
            // Not found: keeps the position already held.
            return position;
        } else {
            return i;
        }
    }

    /**
     * Remembers the first item of the first visible row so getPosition can scroll back to it. Both
     * fields are reset first, so an empty or missing row writes nothing new.
     */
    private void saveState(Intent intent) {

        int fstVisiblePosition = asymGridView.getFirstVisiblePosition();
        savedFolder = null;
        savedPath = null;

        // Grid positions are rows here, so the first visible position indexes itemsPerRow
        // directly.
        RowInfo<BrowseData> rowInfo = adapter.itemsPerRow.get(fstVisiblePosition);

        if (rowInfo == null || rowInfo.getItems().size() <= 0) {
            // do nothing;
        } else {
            BrowseData dataFromRow = rowInfo.getItems().get(0);
            savedFolder = dataFromRow.getDir();
            savedPath = dataFromRow.getPath();
        }

        if (savedPath != null) {
            intent.putExtra(SAVED_FOLDER, savedFolder);
            intent.putExtra(SAVED_PATH, savedPath);
        }
    }

    /**
     * Adds the search action; clicking it turns on search mode and closing it restores the full
     * list.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.browse_menu_search, menu);
        searchBook = menu.findItem(R.id.searchBook);
        // Returning false leaves the default handling in place, so the action view still expands.
        searchBook.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                searchMode = true;

                searchIsNotEmpty = false;

                return false;
            }
        });

        // Collapsing the search reloads all files only when a non-empty query changed the list,
        // then clears the search state.
        searchBook.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {

                if (searchIsNotEmpty) {
                    DatabaseManager manager = DatabaseManager.getInstance(context);
                    List<BrowseData> filesFromDB = manager.getAllFiles(orientation, true);

                    // With no files at all, the grid is hidden and the info text shown.
                    if (filesFromDB.size() == 0) {
                        asymGridView.setVisibility(View.GONE);
                        Tools.changeViewVisability(infoText, View.VISIBLE, TEXT_AND_PROGRESS_ANIMATION_DURATION);
                    } else {
                        addMinimize(filesFromDB);
                        infoText.setVisibility(View.GONE);
                        asymGridView.setVisibility(View.VISIBLE);
                    }

                    // Replaces the adapter's items synchronously with the full list.
                    adapter.appendItemsWithoutAsynk(filesFromDB, true, false);
                }

                searchString = "";
                searchMode = false;

                return true;
            }
        });

        searchView = (SearchView) searchBook.getActionView();
        searchQueryListener = new SearchQueryListener(searchView);
        searchView.setOnQueryTextListener(searchQueryListener);

        // A restored search reopens the search view and puts back its text; setting the query
        // fires onQueryTextChange, which runs the search again.
        if (searchMode) {
            String newSearchString = searchString;

            searchBook.expandActionView();
            searchView.setQuery(newSearchString, false);

        }
    }

    /**
     * Searches the database, using searchRus when the text has any Cyrillic letter and search
     * otherwise. Non-Cyrillic text with spaces also matches names that use "_" for spaces.
     */
    private List<BrowseData> searchEnOrRus(String newText) {
        List<BrowseData> searched;
        DatabaseManager manager = DatabaseManager.getInstance(context);
        boolean isRuText = false;


        if (newText.length() > 0) {
            for (char ch : newText.toCharArray()) {
                // Ё and ё fall outside the contiguous range А to я, so they are checked
                // separately.
                if ((ch >= 'А' && ch <= 'я') || ch == 'Ё' || ch == 'ё') {
                    isRuText = true;
                    break;
                }
            }

            if (!isRuText) {
                searched = manager.search(newText);
            } else {
                searched = manager.searchRus(newText);
            }
        } else {

            // Empty text goes to the plain search.
            searched = manager.search(newText);

        }

        // File names are shown with "_" turned into spaces, so a typed "my book" also looks for
        // "my_book".
        if( ! isRuText && newText.contains(" ")) {
            // files with "_";

            List<BrowseData> searchedWithUnderscore = manager.search(newText.replace(" ", "_"));
            // Removing before adding keeps each file once and puts the underscore matches at the
            // end.
            searched.removeAll(searchedWithUnderscore);
            searched.addAll(searchedWithUnderscore);
        }

        return searched;
    }

    /**
     * Runs a search for text typed into the search view and updates the grid, spinner and info
     * text. Repeated spaces are collapsed before searching, and the cleaned query is remembered in
     * searchString.
     */
    private void makeSearch(String newText) {

        infoText.setVisibility(View.GONE);

        List<BrowseData> searched;

        DatabaseManager manager = DatabaseManager.getInstance(context);

        // Clearing the query after a real search brings back the full list from search("").
        if (newText.trim().isEmpty() && searchIsNotEmpty) {
            searched = manager.search("");

            if (searched.size() > 0) {
                addMinimize(searched);
                adapter.appendItemsWithoutAsynk(searched, true, false);
            } else {

                asymGridView.setVisibility(View.INVISIBLE);

                // Before the scan finishes the spinner stays; afterwards the info text says
                // nothing was found.
                if (loaderTask != null && loaderTask.isFinished()) {
                    progressLoad.setVisibility(View.GONE);
                    if (adapter.getItemsCount() > 0) {
                        Tools.changeViewVisability(infoText, View.VISIBLE, TEXT_AND_PROGRESS_ANIMATION_DURATION);
                    } else {
                        infoText.setVisibility(View.VISIBLE);

                    }
                }
            }
        }

        if (!newText.trim().isEmpty()) {

            String query = newText.trim();

            // Collapses runs of spaces, e.g. "a   b" becomes "a b".
            for (int i = 0; i < query.length() - 1; i++) {
                if (query.charAt(i + 1) == ' ') {
                    if (query.charAt(i) == ' ') {
                        // Drops the first of two adjacent spaces; i-- makes the loop look at the
                        // same index again, so longer runs shrink one space at a time.
                        query = query.substring(0, i) + query.substring(i + 1);
                        i--;
                    }
                }
            }

            searched = searchEnOrRus(query);

            // Collapsed folders stay collapsed in the results.
            addMinimize(searched);

            if (!query.isEmpty()) {
                searchIsNotEmpty = true;
            }
            adapter.appendItemsWithoutAsynk(searched, true, false);

            // No hits: hides the grid but keeps its place in the layout.
            if (searched.size() <= 0) {

                asymGridView.setVisibility(View.INVISIBLE);

                if (loaderTask != null && loaderTask.isFinished()) {
                    progressLoad.setVisibility(View.GONE);
                    if (adapter.getItemsCount() > 0) {
                        Tools.changeViewVisability(infoText, View.VISIBLE, TEXT_AND_PROGRESS_ANIMATION_DURATION);
                    } else {
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
            } else {

                infoText.setVisibility(View.GONE);
                Tools.changeViewVisability(progressLoad, View.GONE, TEXT_AND_PROGRESS_ANIMATION_DURATION);

            }

            // The cleaned query is kept, so onPause stores and onResume restores it.
            searchString = query;
        } else
            searchString = "";
    }

    /**
     * Flips the visibility of every file inside the given folder; the folder entry's own flag is
     * flipped by the caller, so both must stay in step.
     */
    private void minimizeItems(BrowseData value) {
        List<BrowseData> items = adapter.getItems();
        for (BrowseData item : items) {
            // Folder entries are skipped; a file belongs to the folder when its dir equals the
            // folder's path.
            if (!item.isDir()
                    && item.getDir().equals(value.getPath())) {

                if (item.isVisible()) {
                    item.setVisible(false);
                } else {
                    item.setVisible(true);
                }

            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Hides each folder listed in minimizedItems, and the files inside it, in a freshly loaded
     * list before it reaches the adapter.
     */
    private void addMinimize(List<BrowseData> items) {
        for (String minimizeItem : minimizedItems) {
            for (BrowseData item : items) {

                if (item.isDir()
                        && item.getPath().equals(minimizeItem)) {
                    item.setVisible(false);
                }
                if (!item.isDir()
                        && item.getDir().equals(minimizeItem)) {
                    item.setVisible(false);

                }
            }
        }
    }

    /**
     * Background scan that walks the whole file system, stores new files in the database and
     * pushes the database list to an adapter set from outside. Static, so it can outlive the
     * fragment; all UI objects are supplied through setters.
     */
    static final class DataLoadTask extends
            AsyncTask<Void, BrowseData, List<BrowseData>> {
        /**
         * Every file the task knows, seeded from the database; addResult skips files already here.
         */
        private List<BrowseData> values = new ArrayList<>();

        /**
         * Set when the walk ends, before the final database read; the fragment uses it to choose
         * between spinner and info text.
         */
        private boolean finished = false;

        /**
         * True when the task started without database files; onProgressUpdate then fills the
         * adapter directly instead of handing full lists to the listener.
         */
        private boolean first;
        /**
         * Database snapshot used by addFileInDb to reuse stored ids instead of inserting again.
         */
        private List<BrowseData> filesDB;
        private AsymmetricGridViewAdapter<BrowseData> adapt;
        /**
         * Set in onStop and cleared in startLoader; while set, progress and results are not sent
         * to the adapter.
         */
        private boolean isFragmentStopped;
        private Listener listener;

        public DataLoadTask(Activity context) {
            this.context = context;
            this.filesDB = new ArrayList<>();
            first = true;
        }

        /**
         * A null list leaves values empty but is still stored in filesDB, which addFileInDb treats
         * as empty.
         */
        public DataLoadTask(Activity context, List<BrowseData> filesFromDB) {
            this.context = context;
            this.filesDB = filesFromDB;
            if (filesFromDB != null) {
                values.addAll(filesFromDB);
            }
            first = false;

        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * Lets the fragment apply collapsed folders to delivered lists and react when the scan
         * ends.
         */
        public interface Listener {
            void onLoadTaskFinished(List<BrowseData> allFiles);

            void onLoadTaskFinishedWithFileNotFound(boolean hasFiles);
        }

        /**
         * Replaced through setContext when the fragment comes back, since the old activity may be
         * gone.
         */
        Activity context;

        /**
         * Walks the tree from "/" and then returns the full database list for the current
         * orientation, which onPostExecute delivers.
         */
        @Override
        protected List<BrowseData> doInBackground(Void... arg0) {

            File root = new File("/");
            traverse(root, 0);
            finished = true;

            int orient = context.getResources().getConfiguration().orientation;
            return DatabaseManager.getInstance(context)
                    .getAllFiles(orient, true);
        }

        /**
         * Depth-first walk: the readable files of a directory are handled, in sorted order, before
         * its subdirectories.
         */
        private void traverse(File file, int depth) {

            // This short pause happens at depths 0, 10, 20 and so on.
            if (depth % 10 == 0)
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }

            // Plain files and unreadable directories end the walk on this branch.
            if (!file.isDirectory() || !file.canRead())
                return;

            // listFiles returns null on an I/O error, which also ends this branch.
            File[] kids = file.listFiles(Tools.filter);
            if (kids == null)
                return;

            // File sorts by path name, so files and subdirectories are visited in name order.
            Arrays.sort(kids);
            List<BrowseData> browseDatasFromDir = new ArrayList<>();
            for (File kid : kids) {
                if (kid.isFile()) {
                    BrowseData bd = addResult(kid);
                    if (bd != null) {
                        browseDatasFromDir.add(bd);
                    }
                }
            }

            try {
                // Only a directory that adds new files triggers an update, and the update is the
                // whole database list, not only the new files.
                if (browseDatasFromDir.size() > 0) {
                    int orient = context.getResources().getConfiguration().orientation;
                    List<BrowseData> allFiles = DatabaseManager
                            .getInstance(context).getAllFiles(orient, true);

                    BrowseData[] files = new BrowseData[allFiles.size()];
                    for (int i = 0; i < allFiles.size(); i++) {
                        files[i] = allFiles.get(i);
                    }
                    // Sends the list to onProgressUpdate on the UI thread.
                    publishProgress(files);
                    // One second pause after each update limits how often the grid is rebuilt
                    // during the scan.
                    Thread.sleep(1000);

                }
            } catch (InterruptedException e) {
            }

            for (File kid : kids) {
                if (kid.isDirectory())
                    traverse(kid, depth + 1);
            }
        }

        /**
         * Returns a new BrowseData for the file, or null when an equal entry is already in values.
         */
        private BrowseData addResult(File file) {

            String path = file.getAbsolutePath();
            String dir = file.getParent();

            BrowseData value = new BrowseData(path, dir);

            // Duplicates are detected through BrowseData.equals.
            if (!values.contains(value)) {
                values.add(value);
                addFileInDb(value);
            } else {
                value = null;
            }

            return value;
        }

        /**
         * Gives the entry a database id: inserts it when it is not in the snapshot, otherwise
         * copies the stored id.
         */
        private void addFileInDb(BrowseData value) {
            if (filesDB == null || filesDB.isEmpty()) {

                value.setId(DatabaseManager.getInstance(context).addFile(value));

            } else if (!filesDB.contains(value)) {
                value.setId(DatabaseManager.getInstance(context).addFile(value));

            } else {
                // All matching snapshot entries are checked; the last match sets the id.
                for (BrowseData data : filesDB) {
                    if (value.equals(data)) {
                        value.setId(data.getId());
                    }
                }
            }
        }

        /**
         * The adapter receiving updates; replaced when the fragment is recreated.
         */
        public void setReceiver(AsymmetricGridViewAdapter<BrowseData> adapter) {
            this.adapt = adapter;
        }

        public void setContext(Activity c) {
            this.context = c;
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * Merges one database list into the adapter on the UI thread, unless the fragment is
         * stopped, no adapter is set or a search is showing.
         */
        @Override
        protected void onProgressUpdate(BrowseData... values_) {

            if (isFragmentStopped || adapt == null || searchMode)
                return;

            // The files the adapter does not yet hold, worked out before the branches; only the
            // last branch uses them.
            ArrayList<BrowseData> newFiles = (ArrayList<BrowseData>) adapt.getNewFiles(values_);
            newFiles.trimToSize();

            // Seeded from the database: the full list goes to the listener so collapsed folders
            // are applied, then to the adapter, with the final flag true.
            if (!first) {

                List<BrowseData> allFiles = new ArrayList<>();
                for (BrowseData browseData : values_) {
                    allFiles.add(browseData);
                }

                listener.onLoadTaskFinished(allFiles);
                adapt.appendItems(allFiles,
                        2, true);

            } else if (adapt.getItems().size() <= 0) {

                // Empty adapter at the start of a fresh scan: the whole list is added.
                List<BrowseData> datas = new ArrayList<>();
                for (BrowseData browseData : values_) {
                    datas.add(browseData);
                }

                ((ArrayList<BrowseData>) datas).trimToSize();

                adapt.appendItems(
                        datas,
                        2, false);

            } else {
                // Adapter already filled during a fresh scan: its state is saved first, then only
                // the new files are added.
                adapt.savePreviousItemsState();
                adapt.appendItems(newFiles,
                        2, false);

            }
        }

        /**
         * Delivers the final database list and tells the listener whether any files exist.
         */
        @Override
        protected void onPostExecute(List<BrowseData> result) {
            boolean hasFiles = false;

            // Skipped when no adapter is set or the fragment is stopped, so a stale activity is
            // not touched.
            if (adapt != null && !isFragmentStopped) {

                if (result != null) {

                    if (result.size() > 0)
                        hasFiles = true;
                    else
                        hasFiles = false;

                }

                // Only a database-seeded task outside search mode appends the final list; a fresh
                // scan has already added everything through progress updates.
                if (!first && !searchMode) {

                    if (result.size() > 0)
                        hasFiles = true;
                    else
                        hasFiles = false;

                    listener.onLoadTaskFinished(result);
                    adapt.appendItems(result,
                            2,
                            true);

                }

                // Always called once results are handled, so the fragment can swap the spinner for
                // the info text or refresh an active search.
                listener.onLoadTaskFinishedWithFileNotFound(hasFiles);
                context.setProgressBarIndeterminateVisibility(false);
            }
        }

        /**
         * Removes every adapter entry with the file's path, e.g. the file in its folder and again
         * in the recent group, and returns how many were removed.
         */
        public int remove(BrowseData value) {
            int removedItems = 0;

            // Iterates over a copy, because matches are removed from the adapter's own list.
            List<BrowseData> items = new ArrayList<>(adapt.getItems());
            for (BrowseData item : items) {
                if (item.getPath().equals(value.getPath())) {
                    adapt.getItems().remove(item);
                    removedItems++;

                    // The file was the last one in its folder, so the folder header goes too.
                    if (isAloneInDir(item)) {
                        removeDir(item);
                    }
                }
            }

            return removedItems;
        }

        /**
         * True when no other file entry in the adapter has the same dir.
         */
        private boolean isAloneInDir(BrowseData value) {
            List<BrowseData> items = adapt.getItems();
            for (BrowseData item : items) {
                if (!item.isDir() && !item.equals(value) && item.getDir().equals(value.getDir())) {
                    return false;
                }
            }

            return true;
        }

        /**
         * Removes the folder header whose path is the file's dir from both the adapter and values.
         */
        public void removeDir(BrowseData value) {
            List<BrowseData> items = adapt.getItems();
            for (BrowseData item : items) {
                if (item.isDir() && item.getPath().equals(value.getDir())) {
                    items.remove(item);
                    values.remove(item);
                    // Stops right after removing, before the for-each loop would advance over the
                    // changed list.
                    break;
                }
            }
        }

        /**
         * @param dataFiles
         * @return
         * <ul>
         * <li>0, if no file was deleted
         * <li>1, if files were deleted
         * <li>2, if files were deleted and some of them were also in the recent documents
         * </ul>
         */

        public int deleteFiles(Collection<BrowseData> dataFiles) {
            // deletedCount counts files gone from disk; deleteInRecent records that some of them
            // were also in the recent group.
            int deletedCount = 0;
            boolean deleteInRecent = false;
            for (final BrowseData item : dataFiles) {
                // Folder entries in the selection are skipped; only files are deleted.
                if (!item.isDir()) {

                    final File file = new File(item.getPath());

                    // When File.delete fails, the file is deleted again through MediaFile and the
                    // content resolver.
                    if (!file.delete()) {
                        MediaFile mediaFile = new MediaFile(
                                context.getContentResolver(), file);
                        try {
                            mediaFile.delete();
                        } catch (Resources.NotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Success is judged by the file being gone, so either deletion route counts.
                    if (!file.exists()) {
                        // More than one entry removed for the path means the file was listed
                        // twice, so it was also in the recent group, and the caller has to rebuild
                        // that group. The grid and the scan's updates read these lists, so the
                        // entries are removed on the UI thread.
                        FutureTask<Integer> removal = new FutureTask<Integer>(new Callable<Integer>() {
                            @Override
                            public Integer call() {
                                values.remove(item);
                                return remove(item);
                            }
                        });
                        // Runs the removal on the UI thread; get() then blocks this background
                        // thread until it has finished.
                        context.runOnUiThread(removal);
                        try {
                            if (removal.get() > 1) {
                                deleteInRecent = true;
                            }
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }

                        // The database row is removed only for files that are gone from disk.
                        DatabaseManager.getInstance(context).deleteFile(item);

                        deletedCount++;
                    } else {

                        // A file that still exists is reported with a toast naming its path.
                        final String message = context.getResources().getString(
                                R.string.message_cannot_delete_pdf)
                                + item.getPath();

                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(context, message,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }

            // The codes tell startDeleteMode whether to refresh the layout only or also rebuild
            // the recent group.
            if (deletedCount > 0)
                if (deleteInRecent)
                    return DELETE_FILES_IN_RECENT;
                else
                    return DELETE_FILES;
            else
                return DELETE_FAILED;
        }
    }

    /**
     * Called by the Selector when its selection ends, so checked marks can be cleared from items.
     */
    public static interface OnSelectorEventsListener {
        public void clearSelection();
    }

    /**
     * Builds and binds file tiles. Views with their holders are built ahead of time into a pool,
     * so scrolling seldom has to inflate.
     */
    public class ItemViewer implements DelegateAdapter<BrowseData> {

        private Stack<View> viewsPool = new Stack<>();

        public ItemViewer() {
            // The loop runs ITEM_VIEWER_POOL_SIZE + 1 times because of the <= bound.
            for (int i = 0; i <= ITEM_VIEWER_POOL_SIZE; i++) {
                viewsPool.push(createViewWithHolder());
            }
        }

        /**
         * Returns a newly inflated view without a holder; views with holders come from
         * getViewWithHolder.
         */
        @Override
        public View getView(Context context, int position, View view, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(
                    R.layout.browse_file_layout, null);
        }

        /**
         * Takes a prebuilt view from the pool and starts a refill when the pool falls low; an
         * empty pool builds one at once.
         */
        public View getViewWithHolder(Context context, int position) {
            View view;

            if (viewsPool.size() > 0) {
                view = viewsPool.pop();
                checkViewPool();
            } else {
                view = createViewWithHolder();
            }

            return view;
        }

        /**
         * Inflates with the fragment's context and stores the holder in the view's tag, where the
         * adapter can find it.
         */
        private View createViewWithHolder() {
            View view = LayoutInflater.from(BrowseFragment.this.context).inflate(
                    R.layout.browse_file_layout, null);

            MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> holder = getHolderInstance(view);
            holder.initActionButton(view);

            view.setTag(holder);

            return view;
        }

        /**
         * Below ITEM_VIEWER_POOL_SIZE views, one more view is built by an AsyncTask and pushed on
         * the pool when done.
         */
        private void checkViewPool() {

            if (viewsPool.size() < ITEM_VIEWER_POOL_SIZE) {
                new AsyncTask<Void, Void, View>() {

                    @Override
                    protected View doInBackground(Void... params) {
                        return createViewWithHolder();
                    }

                    @Override
                    protected void onPostExecute(View result) {
                        super.onPostExecute(result);
                        viewsPool.push(result);
                    }
                }.execute();
            }
        }

        /**
         * Holder for one file tile: binds the name, checkbox, thumbnail and visibility, and
         * handles open and select.
         */
        @Override
        public MultiplyBaseDelegateAdapter.ViewHolder<BrowseData> getHolderInstance(final View view) {

            return new MultiplyBaseDelegateAdapter.ViewHolder<BrowseData>() {
                TextView name = (TextView) view.findViewById(R.id.name);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                CheckBox check = (CheckBox) view.findViewById(R.id.item_checked);
                ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress_item);

                @Override
                public void bindView(BrowseData item) {

                    // Underscores are shown as spaces, matching the underscore search in
                    // searchEnOrRus.
                    name.setText(Tools.getNamePart(item.getPath().replace("_", " ")));
                    // Checkboxes are shown only while the selection action mode is active.
                    Tools.changeViewVisability(check, selector.isActive()
                            ? View.VISIBLE
                            : View.GONE, 100);

                    // Keeps the tile background in step with its checkbox.
                    check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                                     boolean isChecked) {
                            View view = (View) buttonView.getParent();
                            view.setBackgroundResource(isChecked ? R.drawable.mru_bg_pressed : R.drawable.mru_bg_states);
                        }
                    });

                    // Restores the checked state for items the selector holds, e.g. after a
                    // reload.
                    if (BrowseFragment.this.selector.isActive()
                            && selector.contains(item)) {
                        item.setChecked(true);
                        check.setChecked(true);
                    }
                    if (!item.isChecked())
                        check.setChecked(false);

                    // The background is chosen from the item's flag, not from the checkbox.
                    view.setBackgroundResource(
                            item.isChecked()
                                    ? R.drawable.mru_bg_pressed
                                    : R.drawable.mru_bg_states
                    );

                    // Hidden items belong to collapsed folders.
                    view.setVisibility(item.isVisible() ? View.VISIBLE : View.GONE);

                    // Cached thumbnails are looked up by the item's hash code; a missing or
                    // recycled one queues a PDFPreviewDownloadTask and shows the progress bar
                    // meanwhile.
                    Bitmap bitmap = previewTaskManager.getResult(item.hashCode());
                    if (bitmap != null && !bitmap.isRecycled()) {
                        icon.setImageBitmap(bitmap);
                        icon.setVisibility(View.VISIBLE);
                        progress.setVisibility(View.GONE);
                        if (bitmap.isRecycled()) icon.setImageBitmap(defBitmap);
                    } else {
                        PDFPreviewDownloadTask task = new PDFPreviewDownloadTask(item, icon, progress);
                        previewTaskManager.addTask(task);
                        progress.setVisibility(View.VISIBLE);
                        icon.setVisibility(View.GONE);
                    }

                }

                // Lighter rebind for a view already bound: selection and visibility are updated
                // only when they differ, and the thumbnail only when the icon is hidden or still
                // animating.
                @Override
                public void simpleBindView(BrowseData item) {

                    Tools.changeViewVisability(check, selector.isActive() ? View.VISIBLE : View.GONE, 100);

                    if (BrowseFragment.this.selector.isActive() && selector.contains(item)) {
                        item.setChecked(true);
                        check.setChecked(true);
                    }

                    if (!item.isChecked())
                        check.setChecked(false);

                    if (item.isVisible() && view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    } else if (!item.isVisible() && view.getVisibility() != View.GONE) {
                        view.setVisibility(View.GONE);
                    }

                    // A visible icon with no running animation already shows its thumbnail, so it
                    // is left alone.
                    if (icon.getVisibility() != View.VISIBLE || (icon.getAnimation() != null && !icon.getAnimation().hasEnded())) {
                        Bitmap bitmap = previewTaskManager.getResult(item.hashCode());
                        if (bitmap != null && !bitmap.isRecycled()) {
                            icon.setImageBitmap(bitmap);
                            icon.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            if (bitmap.isRecycled()) icon.setImageBitmap(defBitmap);
                        } else {
                            PDFPreviewDownloadTask task = new PDFPreviewDownloadTask(item, icon, progress);
                            previewTaskManager.addTask(task);
                            progress.setVisibility(View.VISIBLE);
                            icon.setVisibility(View.GONE);
                        }
                    }

                }

                // With selection active, a tap toggles the item; otherwise it opens the file. Does
                // nothing while deleting.
                @Override
                public void open() {
                    if (!isInDeleteMode) {
                        BrowseData value = getTag();
                        if (selector.isActive()) {

                            CheckBox check = (CheckBox) view.findViewById(R.id.item_checked);
                            // The checkbox state decides between adding and removing.
                            if (!check.isChecked()) {
                                selector.add(value);
                                value.setChecked(true);
                                check.setChecked(true);
                                List<BrowseData> items = adapter.getItems();
                                // The same file can be listed twice, in its folder and in the
                                // recent group, so every entry with the same path is checked as
                                // well.
                                for (BrowseData item : items) {
                                    if (!value.equals(item) && value.getPath().equals(item.getPath())) {
                                        item.setChecked(true);
                                        selector.add(item);
                                    }
                                }

                                view.setBackgroundResource(R.drawable.mru_bg_pressed);
                                adapter.notifyDataSetChanged();
                            } else {
                                selector.remove(value);
                                value.setChecked(false);
                                check.setChecked(false);
                                List<BrowseData> items = adapter.getItems();
                                for (BrowseData item : items) {
                                    if (!value.equals(item) && value.getPath().equals(item.getPath())) {
                                        item.setChecked(false);
                                        selector.remove(item);
                                    }
                                }

                                view.setBackgroundResource(R.drawable.mru_bg_states);
                                adapter.notifyDataSetChanged();

                                // Unchecking the last item ends the selection through the
                                // listener.
                                if (selector.checkedItems.size() == 0) {
                                    if (selector.selectorListener != null) {
                                        selector.selectorListener.clearSelection();
                                    }
                                }
                            }
                        } else {
                            Context context = view.getContext();
                            File file = new File(value.getPath());
                            // Opening a file discards any stored selection.
                            if (checkedItemsArray != null) {
                                checkedItemsArray.clear();
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), context, ReadActivity.class);
                            // Asks PDFCoreService to generate thumbnails for this book before
                            // ReadActivity opens the file through an ACTION_VIEW file Uri.
                            Intent serviceIntent = new Intent(context, PDFCoreService.class);
                            serviceIntent.putExtra(EXTRA_COMMAD, COMMAND_GENERATE_THUMBNAILS);
                            serviceIntent.putExtra(EXTRA_PATH, value.getPath());
                            serviceIntent.putExtra(EXTRA_BOOK_ID, value.getId());
                            context.startService(serviceIntent);
                            context.startActivity(intent);

                            // Records the opened file's change in the database.
                            DatabaseManager.getInstance(context).changeState(value);
                        }
                    }
                }

                // Starts a selection with this item and its same-path entries; ignored while a
                // selection is active or deleting.
                @Override
                public void select() {
                    if (!isInDeleteMode) {
                        // add() starts the action mode, which sets isActive() for later taps.
                        if (selector == null || !selector.isActive()) {
                            BrowseData value = getTag();
                            if (value != null) {
                                value.setChecked(true);
                                selector.add(value);
                                List<BrowseData> items = adapter.getItems();
                                for (BrowseData item : items) {
                                    if (!value.equals(item) && value.getPath().equals(item.getPath())) {
                                        item.setChecked(true);
                                        selector.add(item);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            };
        }
    }

    /**
     * Builds and binds folder headers, using its own pool of prebuilt views in the same way as
     * ItemViewer.
     */
    public class FolderViewer implements DelegateAdapter<FolderData> {

        private Stack<View> viewsPool = new Stack<>();

        public FolderViewer() {
            // The loop runs FOLDER_VIEWER_POOL_SIZE + 1 times because of the <= bound.
            for (int i = 0; i <= FOLDER_VIEWER_POOL_SIZE; i++) {
                viewsPool.push(createViewWithHolder());
            }
        }

        @Override
        public View getView(Context context, int position, View view, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(
                    R.layout.browse_folder_layout, null);
        }

        public View getViewWithHolder(Context context, int position) {
            View view;

            if (viewsPool.size() > 0) {
                view = viewsPool.pop();
                checkViewPool();
            } else {
                view = createViewWithHolder();
            }

            return view;
        }

        private View createViewWithHolder() {
            View view = LayoutInflater.from(BrowseFragment.this.context).inflate(
                    R.layout.browse_folder_layout, null);

            MultiplyBaseDelegateAdapter.ViewHolder<FolderData> holder = getHolderInstance(view);
            holder.initActionButton(view);

            view.setTag(holder);

            return view;
        }

        private void checkViewPool() {

            // Refills the folder pool once it holds fewer than 5 views.
            if (viewsPool.size() < 5) {
                new AsyncTask<Void, Void, View>() {

                    @Override
                    protected View doInBackground(Void... params) {
                        return createViewWithHolder();
                    }

                    @Override
                    protected void onPostExecute(View result) {
                        super.onPostExecute(result);
                        viewsPool.push(result);
                    }
                }.execute();
            }
        }

        /**
         * Holder for one folder header: shows its name and collapse arrow, and toggles its files
         * on tap.
         */
        @Override
        public MultiplyBaseDelegateAdapter.ViewHolder<FolderData> getHolderInstance(final View view) {

            return new MultiplyBaseDelegateAdapter.ViewHolder<FolderData>() {
                TextView folderName = (TextView) view.findViewById(R.id.folder_name);
                ImageView collapse = (ImageView) view.findViewById(R.id.collapse);

                @Override
                public void bindView(FolderData item) {
                    // The folder name is shown with underscores replaced by spaces.
                    String docName = item.getPath().replace("_", " ");
                    folderName.setText(docName);
                    // The recent group shows a localized title instead of its path.
                    if (docName.equals(RECENT)) {
                        folderName.setText(R.string.title_recent);
                    }

                    // Caps the name at 60% of the screen width, e.g. 648 px on a 1080 px wide
                    // screen.
                    folderName.setMaxWidth((int) (BrowseFragment.this.metrics.widthPixels * 0.6));
                    // The icon shows whether the folder is expanded or collapsed.
                    collapse.setBackgroundResource(item.isVisible() ? R.drawable.folder_bg_collapse
                            : R.drawable.folder_bg_expand);

                    if (view.getVisibility() != View.VISIBLE) {
                        view.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void simpleBindView(FolderData item) {
                }

                // Toggles the folder: expanding forgets it in minimizedItems and scrolls it to the
                // top, collapsing remembers it, and then its files are flipped to match.
                @Override
                public void open() {
                    if (!isInDeleteMode) {
                        BrowseData value = getTag();

                        value.setVisible(!value.isVisible());
                        if (value.isVisible()) {
                            // minimizedItems is what onPause persists and addMinimize reapplies to
                            // later lists.
                            minimizedItems.remove(value.getPath());

                            asymGridView.clearFocus();

                            // The scroll waits POST_DELYED_DURATION and then lasts 1000 ms,
                            // placing the folder row at the top.
                            asymGridView.postDelayed(new Runnable() {

                                public void run() {
                                    asymGridView.smoothScrollToPositionFromTop(getPosFolder(), 0, 1000);
                                }
                            }, POST_DELYED_DURATION);
                        } else {
                            minimizedItems.add(value.getPath());
                        }

                        BrowseFragment.this.minimizeItems(value);
                        collapse.setBackgroundResource(value.isVisible() ? R.drawable.folder_bg_collapse
                                : R.drawable.folder_bg_expand);
                    }
                }

                // Shows the folder's full path in a toast.
                @Override
                public void select() {
                    if (!isInDeleteMode) {
                        Toast.makeText(BrowseFragment.this.context,
                                adapter.getItem(getPosition()).getPath(), Toast.LENGTH_LONG).show();
                    }
                }

                // Row index of this folder header in the adapter's layout; 0 when the adapter
                // holds 5 items or fewer or the header is not found.
                private int getPosFolder() {
                    if (adapter.getItemsCount() > 5) {

                        for (int i = 0; i < adapter.itemsPerRow.size(); i++) {

                            RowInfo<BrowseData> rowInfo = adapter.itemsPerRow.get(i);
                            for (int j = 0; j < rowInfo.getItems().size(); j++) {
                                BrowseData bd = rowInfo.getItems().get(j);
                                // Folder headers are the entries with a null dir.
                                if (bd.getDir() == null
                                        && bd.equals(adapter.getItem(getPosition()))) {
                                    return i;
                                }

                            }
                        }
                        return 0;
                    } else {
                        return 0;
                    }
                }
            };
        }
    }

    /**
     * Reload started by the file observer; cancelled in onPause.
     */
    AsyncTask<Void, Void, List<BrowseData>> startLoaderTask;

    /**
     * Background deletion started from the selector's delete action.
     */
    AsyncTask<Set<BrowseData>, Void, Integer> deleteTask;

    /**
     * Routes query text changes to makeSearch while search mode is on.
     */
    private final class SearchQueryListener implements
            SearchView.OnQueryTextListener {
        private SearchView searchView;

        public SearchQueryListener(SearchView searchView) {
            this.searchView = searchView;
        }

        /**
         * Submitting only stops scrolling and drops focus, since results already follow each text
         * change.
         */
        @Override
        public boolean onQueryTextSubmit(String query) {
            asymGridView.smoothScrollBy(0, 0);
            searchView.clearFocus();
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {

            asymGridView.smoothScrollBy(0, 0);

            // No search runs when both the new and the remembered text are empty, outside search
            // mode, or before the adapter exists.
            if (!(newText.isEmpty() && searchString.isEmpty())
                    && searchMode && adapter != null) {
                makeSearch(newText);
                return false;
            }

            return true;
        }

    }

    /**
     * Tracks the selected entries and runs the ActionMode with delete and share. Entries in the
     * recent group are held in checkedItems but are not counted or persisted, so a file selected
     * in its folder and in recent counts once.
     */
    private class Selector {

        /**
         * Number of selected entries outside the recent group; shown as the action mode title, and
         * reaching zero ends the mode.
         */
        private int countOfCheckedItems;
        /**
         * All selected entries, including recent-group entries; passed to the delete task and used
         * for sharing.
         */
        private Set<BrowseData> checkedItems = new HashSet<>();
        private OnSelectorEventsListener selectorListener;
        /**
         * Non-null exactly while the selection mode is active, which isActive reports.
         */
        private ActionMode actionMode;
        private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

            // False: the menu is not changed when the mode is prepared.
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                // During deletion the selection is kept, because the delete task is still working
                // on checkedItems and clears it itself when done.
                if (!isInDeleteMode) {
                    if (selectorListener != null) {
                        checkedItems.clear();
                        checkedItemsArray.clear();
                        selectorListener.clearSelection();
                        countOfCheckedItems = 0;
                    }
                    actionMode = null;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.browse_menu, menu);
                return true;
            }

            // Handles the delete and share actions of the selection menu.
            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                if (item.getItemId() == R.id.delete) {

                    startDeleteMode(mode);

                } else if (item.getItemId() == R.id.share) {
                    // Makes onResume reload the full list after the share target returns.
                    isSharing = true;
                    ArrayList<Uri> fileUris = new ArrayList<>();

                    // Only files are shared; folder entries are skipped.
                    for (BrowseData checkedItem : checkedItems) {
                        if (!checkedItem.isDir()) {
                            File file = new File(checkedItem.getPath());
                            Uri fileUri = Uri.fromFile(file);
                            // A file checked both in its folder and in the recent group is sent once.
                            if (!fileUris.contains(fileUri))
                                fileUris.add(fileUri);
                        }
                    }

                    // Finishing the mode clears the selection through onDestroyActionMode, so the
                    // Uris are collected first.
                    actionMode.finish();
                    clearSelection();
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intent.putExtra(Intent.EXTRA_STREAM, fileUris);
                    // Sent as ACTION_SEND_MULTIPLE with the file Uris in EXTRA_STREAM.
                    intent.setType("text/plain");
                    startActivity(intent);

                    return false;
                }

                return false;
            }
        };

        /**
         * Rebuilds a selection from stored paths and starts the action mode; a null or empty list
         * leaves it empty and inactive.
         */
        public Selector(ArrayList<String> storedItems) {
            if (storedItems == null || storedItems.isEmpty()) {
                return;
            }

            for (String path : storedItems) {
                checkedItems.add(new BrowseData(path, 0, 0));
            }

            start();
        }

        /**
         * Replaces the selection with the loaded entries whose paths were stored, counts those
         * outside the recent group, marks them checked and restarts the mode.
         */
        public void updateSelector(ArrayList<String> storedItems, List<BrowseData> filesFromDB) {

            // A fresh set replaces the previous one.
            checkedItems = new HashSet<>(); // clear big array
            List<BrowseData> files = new ArrayList<BrowseData>(filesFromDB);

            // With no stored paths or no files, the selection stays empty.
            if (storedItems == null || storedItems.isEmpty() || files.size() == 0) {
                return;
            }

            // Each path can match several entries, e.g. the folder entry and the recent entry of
            // one file; all of them are selected.
            for (String path : storedItems) {
                for (BrowseData bData : files) {
                    if (bData.getPath().equals(path)) {
                        checkedItems.add(bData);

                        if (!bData.getDir().equals(RECENT)) {
                            countOfCheckedItems++;
                        }
                    }
                }
            }

            // Copies the selection onto the adapter's items so tiles draw as checked.
            updateCheckedItems(checkedItems);
            start();

            // The title is set only when something matched.
            if (checkedItems.size() != 0) {
                setTitleActionMode(countOfCheckedItems);
            }
        }

        public boolean contains(BrowseData item) {
            return checkedItems.contains(item);
        }

        public void setListener(OnSelectorEventsListener onSelectorEventsListener) {
            selectorListener = onSelectorEventsListener;

        }

        /**
         * Makes the close button's label white when the platform's close button is found and has a
         * second child.
         */
        private void customizeActionModeCloseButton() {
            int buttonId = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");

            View v = getActivity().findViewById(buttonId);
            if (v != null) {
                LinearLayout ll = (LinearLayout) v;
                if (ll.getChildCount() > 1 && ll.getChildAt(1) != null) {
                    TextView txtview = (TextView) ll.getChildAt(1);
                    txtview.setTextColor(Color.WHITE);
                }
            }
        }

        /**
         * Opens the action mode only once, and only when something is selected.
         */
        public void start() {
            if (!isActive() && !checkedItems.isEmpty()) {
                actionMode = getActivity().startActionMode(
                        actionModeCallback);

                customizeActionModeCloseButton();
            }
        }

        /**
         * Adds an entry to the selection; entries outside the recent group also raise the count,
         * go into the persisted paths and update the title.
         */
        public void add(BrowseData value) {
            checkedItems.add(value);
            if (!isActive()) {
                start();
            }

            if (!value.getDir().equals(RECENT)) {
                countOfCheckedItems++;
                checkedItemsArray.add(value.getPath());
                setTitleActionMode(countOfCheckedItems);
            }
        }

        /**
         * Removes an entry; entries outside the recent group also lower the count and drop out of
         * the persisted paths.
         */
        public void remove(BrowseData value) {
            checkedItems.remove(value);

            if (!value.getDir().equals(RECENT)) {
                checkedItemsArray.remove(value.getPath());
                countOfCheckedItems--;
                setTitleActionMode(countOfCheckedItems);
            }
        }

        /**
         * Shows the selected count as the title; a count of zero clears the title and finishes the
         * mode.
         */
        private void setTitleActionMode(int i) {
            if (actionMode != null) {
                actionMode
                        .setTitle(i != 0 ? String
                                .format(getString(R.string.count_selected, i))
                                : null);

                if (i == 0) {
                    actionMode.finish();
                }
            }
        }

        public boolean isActive() {
            return actionMode != null;
        }

        /**
         * Deletes the selected files in the background while an overlay covers the grid, then
         * updates the adapter according to the result code and clears the selection.
         */
        public void startDeleteMode(ActionMode mode) {

            final FrameLayout deletingLayout = (FrameLayout) frames.findViewById(R.id.deleting_layout);

            deleteTask = new AsyncTask<Set<BrowseData>, Void, Integer>() {
                // onPreExecute runs during executeOnExecutor, before mode.finish() below, so
                // delete mode is already set when onDestroyActionMode runs.
                @Override
                protected void onPreExecute() {
                    deletingLayout.setVisibility(View.VISIBLE);
                    isInDeleteMode = true;
                }

                // Uses the static scan task, whose values and adapter lists must lose the deleted
                // entries.
                @Override
                protected Integer doInBackground(Set<BrowseData>... params) {
                    return loaderTask.deleteFiles(params[0]);
                }

                @Override
                protected void onPostExecute(Integer deleteIndicator) {
                    deletingLayout.setVisibility(View.GONE);
                    // The adapter's state is saved before its rows are recalculated.
                    adapter.savePreviousItemsState();
                    switch (deleteIndicator) {
                        case DELETE_FILES:
                            adapter.recalculateItemsPerRow(DefaultPDFAdapter.MODE_REMOVE_ITEMS);
                            break;
                        // Deleted files were also in the recent group, so that group is removed
                        // and rebuilt from the database before rows are recalculated.
                        case DELETE_FILES_IN_RECENT:

                            adapter.removeDirItems(RECENT, true);

                            int orient = context.getResources()
                                    .getConfiguration().orientation;
                            List<BrowseData> recentDocs = DatabaseManager.getInstance(context)
                                    .getRecentDoc(orient);
                            adapter.addDirItems(RECENT, recentDocs, 0);

                            adapter.recalculateItemsPerRow(DefaultPDFAdapter.MODE_REMOVE_ITEMS);
                            break;

                        // DELETE_FAILED: nothing changed, so only a refresh is needed.
                        default:
                            adapter.notifyDataSetChanged();
                            break;
                    }

                    // The listener's clearSelection also ends delete mode.
                    if (selectorListener != null) {
                        checkedItems.clear();
                        checkedItemsArray.clear();
                        selectorListener.clearSelection();
                        countOfCheckedItems = 0;
                    }
                    // The mode was finished when deletion started, so only the reference is
                    // dropped here.
                    actionMode = null;
                }
            };
            // The live checkedItems set is passed, which is why onDestroyActionMode must not clear
            // it during deletion.
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, checkedItems);
            if (mode != null) {
                mode.finish();
            }
        }
    }

    /**
     * Unchecks every adapter item and forgets the stored selection paths.
     */
    public void clearSelection() {
        List<BrowseData> items = adapter.getItems();

        for (BrowseData data : items) {
            data.setChecked(false);
        }

        if (checkedItemsArray != null) {
            checkedItemsArray.clear();
        }
    }

    /**
     * Marks items in the set as checked and clears the flag on items that are not in it.
     */
    public void updateCheckedItems(Set<BrowseData> checkedItems) {

        for (BrowseData value : checkedItems) {
            List<BrowseData> items = adapter.getItems();

            for (BrowseData item : items) {
                if (value.equals(item)) {
                    item.setChecked(true);
                } else if (!checkedItems.contains(item)) {
                    item.setChecked(false);
                }
            }
        }
    }

    /**
     * Installs the selector and connects its end-of-selection callback to this fragment.
     */
    public void setSelector(Selector selector) {
        this.selector = selector;
        this.selector.setListener(selectorEventsListener);
    }

    /**
     * Runs when the selection ends: unchecks all items and either ends delete mode, the delete
     * task having already refreshed the adapter, or refreshes the grid.
     */
    private OnSelectorEventsListener selectorEventsListener = new OnSelectorEventsListener() {

        @Override
        public void clearSelection() {
            for (BrowseData item : adapter.getItems()) {
                item.setChecked(false);
            }

            if (isInDeleteMode) {
                isInDeleteMode = false;
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    };

}
