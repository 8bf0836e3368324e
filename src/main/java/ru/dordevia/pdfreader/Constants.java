/*
 * Gathers the reader's shared keys for intents, saved state and preferences, along with animation
 * timings, pool sizes and a few runtime values. Interface fields are implicitly public static
 * final. The literal strings and ints are compile-time constants, but the bitmaps, memory figures
 * and lock are computed once, when the interface is first initialized.
 */
package ru.dordevia.pdfreader;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ru.dordevia.pdfreader.light.R;

public interface Constants
{
	String EXTRA_PATH = "path.extra";
	String EXTRA_PAGE = "page.extra";
	String SAVED_SEARCH_STRING = "SavedSearchString";
	String SAVED_SEARCH_MODE = "SavedSearchMode";
	String SAVED_DELETE_MODE = "SavedDeleteMode";
	String SAVED_PATH = "SavedPath";
	String SAVED_FOLDER = "SavedFolder";
	String SAVED_PREVIEW_STATE = "state.preview";
	String SAVED_PREVIEW_PAGE = "state.preview.page";
	String SAVED_PICKER_STATE = "state.picker";
	String ACTION_WIDTHS_DOWNLOADED = "widths.downloaded.action";
	String EXTRA_COMMAD = "command.extra";
	String SEND_LIST_WIDTHS = "widths.list.send";
	String COMMAND_UNKNOWN = "unknown.command";
	String PREF_MRU = "mru.";
	String RECENT = "Recent documents";
	int FOLDER_TYPE = 1;
	int FILE_TYPE = 0;
	String STATE_SEARCH = "query.search.state";
	String CURRENT_PAGE = "currentPage";
	String X_SCROLL = "xScroll";
	String Y_SCROLL = "yScroll";
	String SCALE = "scale";
	String EXTRA_BOOK_ID = "id.book.extra";
	String ACTION_PREVIEW_DOWNLOADED = "preview.downloaded.action";
	String COMMAND_GENERATE_THUMBNAILS = "thumbnail.command";
	String STATE_SHARE = "share.state";
	String LAST_SHOWEN_IN_P = "lastShowenInP";
	String LAST_SHOWEN_IN_L = "lastShowenInL";
	String STATE_TEXT_SEARCH = "text.search.state";
	String STATE_MINIMIZE = "action.mode.minimize";
	String STATE_ACTION = "action.mode.state";
	String STATE_SEARCH_VIEW = "text.search.view";
	String LAST_ORIENTATION = "lastOrientation";
	String STATE_ORIENTATION = "orientation.state";
	String UNLOCK = "unlock";
	String LOCK = "lock";
	String STATE_SEARCH_FINISHED = "text.search.finished";
	String STATE_SEARCH_ACTIVE = "state.search.active";
	String SEARCH_DIRECTION = "search.direction";
	String SEARCH_POSITION = "search.position";
	String SEARCH_START = "search.start";
	String SEARCH_RECREATING = "search.recreating";
	String ACTION_BACK = "back.action";
	int TEXT_AND_PROGRESS_ANIMATION_DURATION = 200;
	int SEARCH_ANIMATION_DURATION = 400;
	int IMAGE_ANIMATION_DURATION = 100;
	int SLIDE_TIME = 400;
	int POST_DELYED_DURATION = 20;
	int POST_DELYED_TOTAL_DURATION = 300;
	int CORE_POOL_SIZE = 50;
	int MAXIMUM_POOL_SIZE = 1024;
	int KEEP_ALIVE = 1;
	int DELETE_FAILED = 0;
	int DELETE_FILES = 1;
	int DELETE_FILES_IN_RECENT = 2;
	/**
	 * Both bitmaps are decoded during interface initialization. The second reads
	 * PDFReaderApplication.context, which must already be non-null by then, or initialization
	 * fails.
	 */
	Bitmap defBitmap = BitmapFactory.decodeResource(Resources.getSystem(), android.R.drawable.ic_menu_camera);
	Bitmap tiledBackgroundBitmap = BitmapFactory.decodeResource(PDFReaderApplication.context.getResources(), R.drawable.tiled_background);
	int FOLDER_VIEWER_POOL_SIZE = 10;
	int ITEM_VIEWER_POOL_SIZE = 20;
	/**
	 * Initializers run in textual order, so memory must come before maxImages, because
	 * Tools.countImages reads Constants.memory. If the two were swapped, countImages would see 0
	 * and return 50.
	 */
	long memory = Tools.getMemorySize();
	int maxImages = Tools.countImages();
	Object lock = new Object();
}
