/*
 * Shows a PDF for reading inside an activity: it opens the document from the launching intent,
 * either from a file path or from content bytes, and builds a zoomable page view with an overlay
 * strip of page thumbnails and a rotation-lock icon. The document's last page, zoom and scroll are
 * kept in shared preferences and the database, written in onPause and restored in onResume. A
 * recent-files list is updated when the document changes. Text search runs through an inner
 * Searcher bound to the action-bar search item, and a progress bar in the action bar opens a popup
 * seek bar for jumping between pages. An accelerometer listener and a broadcast receiver adjust
 * orientation hints, zoom and thumbnail widths.
 */
package ru.dordevia.pdfreader.fragment;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnLayoutChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFPageAdapter.OnGetPage;
import com.artifex.mupdfdemo.SearchTask;
import com.artifex.mupdfdemo.SearchTaskResult;

import it.sephiroth.android.library.widget.HListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.dordevia.lifetools.ui.listener.AnimationFinishedListener;
import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.library.MyMuPDFReaderView;
import ru.dordevia.pdfreader.library.MyReaderView;
import ru.dordevia.pdfreader.light.R;
import ru.dordevia.pdfreader.tools.BlurBuilder;
import ru.dordevia.pdfreader.tools.DatabaseManager;
import ru.dordevia.pdfreader.tools.PDFThumbnailDownloadTask;
import ru.dordevia.pdfreader.tools.PDFThumbnailTaskManager;
import ru.dordevia.pdfreader.tools.Thumbnailer;
import ru.dordevia.pdfreader.ui.PDFReaderView;

/**
 * The fragment's fields are filled in onCreateView, and many are left null when the document
 * cannot be opened, so later callbacks check documentView or thumbnailView before using them.
 */
public class ReadFragment extends Fragment implements Constants {

	private static final String LOG_TAG = ReadFragment.class.getSimpleName();

	/**
	 * A single shared placeholder that fills every slot of dummies, since the thumbnail adapter
	 * needs one item per page but takes its real data from the page position.
	 */
	private static final Object DUMMY = new Object();

	private MyMuPDFReaderView documentView;

	private Bundle savedInstanceState;

	private MenuItem searchItem;
	private MenuItem previousItem;
	private MenuItem nextItem;
	private MenuItem progressItem;

	private TextView textPages;
	private View movingPageLayout;
	private SeekBar movingPageSeekBar;

	private ImageView imageLock;

	private Context context;

	private FrameLayout slices;

	private MuPDFCore core;

	/**
	 * One entry per page, each the DUMMY object, sized from the page adapter's count; its length
	 * also sizes the thumbnail width cache.
	 */
	private Object[] dummies;

	private ThumbnailView thumbnailView;

	private ProgressBar progressBar;

	private Searcher searcher;

	/**
	 * Zero-based page index, loaded in onResume and used for the first progress update and for the
	 * page drawn as the cover icon.
	 */
	private int currentPage = 0;

	/**
	 * True while the thumbnail strip is meant to be shown; toggleUI flips it and
	 * ThumbnailView.isVisible reports it.
	 */
	private boolean uiVisible = false;

	private PopupWindow changeStatusPopUp;

	/**
	 * ACTION_BACK resets the view to scale 1 at scroll 0, 0. A widths broadcast replaces the
	 * per-page thumbnail widths only when it carries the list extra, otherwise the old list stays.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ACTION_BACK)) {
				documentView.setScale(1.0f);
				documentView.setXScroll(0);
				documentView.setYScroll(0);
			} else if (intent.getAction().equals(ACTION_WIDTHS_DOWNLOADED)) {
				if (intent.hasExtra(SEND_LIST_WIDTHS)) {
					listPagesWidth = intent
							.getIntegerArrayListExtra(SEND_LIST_WIDTHS);
				}
			}
		}
	};

	/**
	 * Per-page thumbnail widths, one entry per page when complete. While it is non-null but empty,
	 * moving to a page waits on lock.
	 */
	private ArrayList<Integer> listPagesWidth;

	private SensorManager mSensorManager;

	private float[] accelData;

	private int currentOrientation;

	private int lastOrientation;

	/**
	 * Last orientation codes (0 upright, 1 sideways) seen by the accelerometer listener; -1 means
	 * none seen yet, and both are saved in onPause and reloaded in onResume.
	 */
	private int lastShowenInL = -1;
	private int lastShowenInP = -1;

	private PDFThumbnailTaskManager thumbnailTaskManager;

	private MuPDFPageAdapter pdfPageAdapter;

	private boolean fileIsDamaged = false;

	private String pdfPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflater's context is kept in a field and used by every later callback and inner
		// class.
		context = inflater.getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		thumbnailTaskManager = new PDFThumbnailTaskManager(context);

		final Activity activity = getActivity();
		View mEmptyView = null;
		try {
			Intent intent = activity.getIntent();
			byte buffer[] = null;
			// Only ACTION_VIEW intents open a document; for any other action core stays null and
			// the "cannot open" message is shown.
			if (Intent.ACTION_VIEW.equals(intent.getAction())) {
				Uri uri = intent.getData();
				// A non-content URI is taken as a file path: the path is registered in the
				// database and its stored page is copied into CURRENT_PAGE before the core is
				// opened.
				if (!uri.toString().startsWith("content://")) {
					pdfPath = Uri.decode(uri.getEncodedPath());
					activity.setTitle(Tools.getNamePart(pdfPath));
					DatabaseManager.getInstance(context).checkFileAndAddIfNotExist(pdfPath);
					Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
					edit.putInt(CURRENT_PAGE, DatabaseManager.getInstance(context).getPage(pdfPath));
					edit.apply();
					core = new MuPDFCore(context, pdfPath);
				} else {
					// For content URIs the file path is looked up through the DATA column; when
					// the provider gives none, the bytes are read into memory and opened from the
					// buffer instead.
					pdfPath = Uri.decode(uri.getEncodedPath());
					String dataPath = "";
					Cursor cursor = context.getContentResolver().query(uri,
							new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
					if (cursor.moveToFirst()) {
						dataPath = cursor.getString(0);
						if (dataPath == null) {
							// No file path available, read the content into memory
							InputStream is = context.getContentResolver().openInputStream(uri);
							// The stream is read to its end, since available() may report less.
							ByteArrayOutputStream bytes = new ByteArrayOutputStream();
							byte[] chunk = new byte[8192];
							int len;
							while ((len = is.read(chunk)) != -1)
								bytes.write(chunk, 0, len);
							buffer = bytes.toByteArray();
							is.close();
						}
					}
					cursor.close();
					// buffer stays null when a DATA path was found, so the document is opened from
					// that path the same way as a file URI.
					if (buffer == null) {
						pdfPath = dataPath;
						activity.setTitle(Tools.getNamePart(pdfPath));
						DatabaseManager.getInstance(context).checkFileAndAddIfNotExist(pdfPath);
						Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
						edit.putInt(CURRENT_PAGE, DatabaseManager.getInstance(context).getPage(pdfPath));
						edit.apply();
						core = new MuPDFCore(context, pdfPath);
					} else {
						activity.setTitle(context.getResources().getString(R.string.app_name));
						// An in-memory document has no database entry, so its page starts at 0,
						// but only on a fresh start so a recreated fragment keeps its page.
						if (savedInstanceState == null) {
							Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
							edit.putInt(CURRENT_PAGE, 0);
							edit.apply();
						}
						try {
							core = new MuPDFCore(context, buffer);
						} catch (Exception e) {
							// A buffer MuPDF cannot open returns with no view at this point, since
							// mEmptyView is still null.
							return mEmptyView;
						}
					}
				}
			}

			// Runs only when another document becomes the most recent. Old slots 0 to 9 are read
			// from the committed prefs, skipping nulls and this path, and written from slot 1 on.
			// Example: slots A, B, C and opening B give B, A, C.
			if (!pdfPath.equals(prefs.getString(PREF_MRU + 0, null))) {
				Editor edit = prefs.edit();
				edit.putString(PREF_MRU + 0, pdfPath);
				// Another document starts unzoomed and unscrolled.
				edit.remove(SCALE).remove(X_SCROLL).remove(Y_SCROLL);
				for (int i = 1, j = 0; j < 10; j++) {
					String thisOne = prefs.getString(PREF_MRU + j, null);
					if (thisOne == null || thisOne.equals(pdfPath))
						continue;
					edit.putString(PREF_MRU + i, thisOne);
					i++;
				}
				edit.apply();
			}

			final File iconFile = Tools.getIcon(context, pdfPath);
			if (!iconFile.exists()) {
				// The cover icon is rendered once, 400 ms later on a Timer thread, only when no
				// icon file exists yet. It is as wide as the screen, and its height follows the
				// page aspect ratio. Example: 1080 px wide and a 612x792 page give a ratio of
				// about 1.294 and a height of 1397 px. Failures leave no icon and are not retried
				// in this run.
				final Timer iconTimer = new Timer();
				iconTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						try {
							core.countPages();
							PointF pageSize = core.getPageSize(currentPage);
							float aspectRatio = pageSize.y / pageSize.x;

							DisplayMetrics displaymetrics = new DisplayMetrics();
							activity.getWindowManager().getDefaultDisplay()
									.getMetrics(displaymetrics);
							int iconWidth = displaymetrics.widthPixels;
							int iconHeight = (int) (iconWidth * aspectRatio);
							
							Bitmap mBitmap = core.drawPage(currentPage,
									iconWidth, iconHeight,
									0, 0, iconWidth, iconHeight);
							OutputStream out = new FileOutputStream(iconFile);
							mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.flush();
							out.close();
						} catch (FileNotFoundException e) {
						} catch (NullPointerException e) {
							Log.e(LOG_TAG, "Null in ReadFragment");
						} catch (IOException e) {
						}
						iconTimer.cancel();
					}
				}, 400);

			}
		} catch (Exception e) {
			Log.e(this.getClass().getName(), "Excepion while creating PDF core.", e);
		}

		// A null core and a zero-page document both show a centred message and set fileIsDamaged,
		// which hides every item but home in the options menu; only the zero-page case removes the
		// database entry.
		if (core == null) {
			TextView mText = new TextView(context);
			mEmptyView = mText;
			mText.setGravity(Gravity.CENTER);
			mText.setText(R.string.message_cannot_open_pdf);
			fileIsDamaged = true;
			setHasOptionsMenu(true);
		} else if (core.countPages() <= 0) {
			TextView mText = new TextView(context);
			mEmptyView = mText;
			mText.setGravity(Gravity.CENTER);
			mText.setText(R.string.message_file_is_damaged);
			fileIsDamaged = true;
			setHasOptionsMenu(true);
			DatabaseManager.getInstance(context).deleteFile(pdfPath);
			return mEmptyView;
		} else {
			setHasOptionsMenu(true);
			slices = new FrameLayout(context);
			pdfPageAdapter = new MuPDFPageAdapter(context, core);
			// Taps toggle the thumbnail strip; each page change moves the thumbnail selection and
			// the progress bar, whose value is one-based.
			documentView = new PDFReaderView(activity, pdfPageAdapter) {
				@Override
				protected void onTapMainDocArea() {
					toggleUI();
					super.onTapMainDocArea();
				}

				@Override
				protected void onMoveToChild(int page) {
					// When widths are expected but not yet delivered (an empty list), the move
					// blocks on lock until another thread notifies it.
					if (listPagesWidth != null && listPagesWidth.isEmpty()) {
						synchronized (lock) {
							try {
								lock.wait();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					super.onMoveToChild(page);
					notifyThumbnailer(page);
					updateProgress(page + 1);
				}

				private void notifyThumbnailer(int page) {
					if (thumbnailView != null) {
						thumbnailView.setSelection(page);
					}
				}

				// Passing -1 only re-arms the blur listeners without moving the thumbnail
				// selection.
				@Override
				protected void onSettle(View v) {
					super.onSettle(v);
					notifyThumbnailer(-1);
				}
			};

			int pagesCount = pdfPageAdapter.getCount();
			dummies = new Object[pagesCount];
			for (int i = 0; i < pagesCount; i++) {
				dummies[i] = DUMMY;
			}

			slices.addView(documentView);
			// On OutOfMemoryError the strip is built once more after a garbage collection and a
			// 100 ms pause; a second failure propagates.
			try {
				thumbnailView = new ThumbnailView();
			} catch (OutOfMemoryError e) {
				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException ignore) {
				}
				thumbnailView = new ThumbnailView();
			}
			
			slices.addView(thumbnailView.getView());
			
			LayoutParams param = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.CENTER);
			// The rotation-lock icon sits centred and hidden; showLock fades it in and out, and
			// clicks toggle the orientation lock through lockListener.
			imageLock = new ImageView(context);
			imageLock.setLayoutParams(param);
			imageLock.setImageDrawable(getResources().getDrawable(R.drawable.rotate_lock));
			imageLock.setScaleType(ScaleType.CENTER_INSIDE);
			imageLock.setPadding(32, 32, 32, 32);
			imageLock.setTag(LOCK);
			imageLock.setOnClickListener(lockListener);
			imageLock.setBackgroundResource(ru.dordevia.lifetools.R.drawable.clear_clickable);
			imageLock.setVisibility(View.GONE);
			slices.addView(imageLock);

			this.savedInstanceState = savedInstanceState;
			// Restores state after recreation: the lock icon is shown if the orientation differs
			// from the one saved, a saved search query is reapplied, and the thumbnail strip is
			// reopened on its saved page.
			if (savedInstanceState != null) {
				String searchQuery = savedInstanceState.getString(STATE_SEARCH);
				currentOrientation = savedInstanceState.getInt(STATE_ORIENTATION);
				if (currentOrientation != Configuration.ORIENTATION_UNDEFINED) {
					if (currentOrientation != getResources().getConfiguration().orientation) {
						showLock();
					}
				}
				if (searchQuery != null) {
					searcher = new Searcher(searchQuery);
				}
				if (thumbnailView != null) {
					if (savedInstanceState.getBoolean(SAVED_PREVIEW_STATE)) {
						if (savedInstanceState.containsKey(SEND_LIST_WIDTHS)) {
							listPagesWidth = savedInstanceState
									.getIntegerArrayList(SEND_LIST_WIDTHS);
						}
						thumbnailView.setSelection(savedInstanceState
								.getInt(SAVED_PREVIEW_PAGE));
						thumbnailView.setVisibility(View.VISIBLE);
						// Marks the strip visible so that the next toggleUI hides it.
						uiVisible = !uiVisible;
					}
				}
			}
			
			changeStatusPopUp = new PopupWindow(this.context);
			LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			movingPageLayout = layoutInflater.inflate(R.layout.moving_page_layout, null);
			movingPageSeekBar = (SeekBar) movingPageLayout.findViewById(R.id.movingPageSeekBar);
			textPages = (TextView) movingPageLayout.findViewById(R.id.pages);
			
			// The listener is not registered here; onResume and the lock button register it, and
			// onPause removes it.
			mSensorManager = (SensorManager) getActivity().getSystemService(
					Context.SENSOR_SERVICE);
			accelData = new float[3];

			currentOrientation = getResources().getConfiguration().orientation;
			// ACTION_PREVIEW_DOWNLOADED is registered as well, though onReceive acts only on the
			// other two actions.
			try {
				IntentFilter filter = new IntentFilter();
				filter.addAction(ACTION_BACK);
				filter.addAction(ACTION_PREVIEW_DOWNLOADED);
				filter.addAction(ACTION_WIDTHS_DOWNLOADED);
				context.registerReceiver(receiver, filter);
			} catch (IllegalArgumentException e) {
				Log
						.e(LOG_TAG,
								"IllegalArgumentException in registerReceiver");
			}
			return slices;
		}
		return mEmptyView;
	}

	/**
	 * Saves the displayed page to the database and preferences along with zoom and the orientation
	 * codes. Scroll offsets and the orientation they belong to are written only when yScroll is
	 * below 1 or xScroll is negative.
	 */
	@Override
	public void onPause() {
		if (documentView != null) {
			int yScroll = documentView.getYScroll();
			int xScroll = documentView.getXScroll();
			float scale = documentView.getScale();
			int currentPage = documentView.getDisplayedViewIndex();
			Editor edit = PreferenceManager.getDefaultSharedPreferences(
					context).edit();
			DatabaseManager.getInstance(context).changePage(pdfPath, currentPage);
			if (yScroll < 1 || xScroll < 0) {
				edit.putInt(Y_SCROLL, yScroll);
				edit.putInt(X_SCROLL, xScroll);
				edit.putInt(LAST_ORIENTATION, currentOrientation);
			}
			edit.putInt(LAST_SHOWEN_IN_L, lastShowenInL);
			edit.putInt(LAST_SHOWEN_IN_P, lastShowenInP);
			edit.putInt(CURRENT_PAGE, currentPage);
			edit.putFloat(SCALE, scale);
			edit.apply();
		}
		if (mSensorManager != null) {
			try {
				mSensorManager.unregisterListener(sensorListener);
			} catch (NullPointerException e) {
				Log.e(LOG_TAG, "Null pointer in onPause");
			}
		} else {
			Log.d(LOG_TAG, "mSensorManager is Null in onPause");
		}
		// Closes a search progress dialog so it does not outlive the paused screen; a missing
		// searcher or task surfaces as NullPointerException and is ignored.
		try {
			if (searcher.task != null) {
				searcher.task.progressDialog.cancel();
			}
		} catch (NullPointerException e) {

		} catch (IllegalArgumentException e) {

		}
		super.onPause();
	}

	@Override
	public void onStop() {
		// Stops pending page rendering and thumbnail tasks when the fragment is no longer visible.
		if (pdfPageAdapter != null) {
			pdfPageAdapter.cancelTasks();
		}
		if (thumbnailTaskManager != null) {
			thumbnailTaskManager.stop();
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		// unregisterReceiver throws IllegalArgumentException when the receiver was never
		// registered, as happens when the document failed to open.
		try {
			context.unregisterReceiver(receiver);
		} catch (IllegalArgumentException e) {
			Log.e(LOG_TAG, "IllegalArgumentException in unregisterReceiver");
		}
		if (changeStatusPopUp != null) {
			if (changeStatusPopUp.isShowing()) {
				changeStatusPopUp.dismiss();
			}
		}
		super.onDestroyView();
	}

	/**
	 * Saves orientation, whether the page picker popup and thumbnail strip were open, the
	 * displayed page, the known widths and the search state, for onCreateView and
	 * onCreateOptionsMenu to read back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_ORIENTATION, currentOrientation);
		if (movingPageSeekBar != null)
			outState
					.putBoolean(SAVED_PICKER_STATE, movingPageSeekBar.isShown());
		if (thumbnailView != null) {
			outState.putBoolean(SAVED_PREVIEW_STATE, uiVisible);
			outState.putInt(SAVED_PREVIEW_PAGE, documentView
					.getDisplayedViewIndex());
			if (listPagesWidth != null) {
				outState.putIntegerArrayList(SEND_LIST_WIDTHS, listPagesWidth);
			}
		}
		if (searcher != null) {
			searcher.saveState(outState);
		}

	}

	/**
	 * Restores position after onPause. The database page wins, and 0 there falls back to the
	 * CURRENT_PAGE preference.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (documentView != null) {
			SharedPreferences prefer = PreferenceManager
					.getDefaultSharedPreferences(context);
			int showenPageinDocView = DatabaseManager.getInstance(context).getPage(pdfPath);
			if (showenPageinDocView == 0) {
				showenPageinDocView = prefer.getInt(CURRENT_PAGE, 0);
			}
			currentPage = showenPageinDocView;
			lastShowenInL = prefer.getInt(LAST_SHOWEN_IN_L, 0);
			lastShowenInP = prefer.getInt(LAST_SHOWEN_IN_P, 0);
			int yScroll = prefer.getInt(Y_SCROLL, 0);
			int xScroll = prefer.getInt(X_SCROLL, 0);
			int lastOri = prefer.getInt(LAST_ORIENTATION, 0);
			float scale = prefer.getFloat(SCALE, 1.0f);
			documentView.setScale(scale);
			// Scroll saved in the other orientation is doubled when now landscape and halved
			// otherwise. Example: 300, 800 saved in portrait becomes 600, 1600 in landscape.
			if (lastOri == currentOrientation) {
				documentView.setScroll(xScroll, yScroll);
			} else {
				if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					documentView.setScroll(xScroll * 2, yScroll * 2);
				} else {
					documentView.setScroll(xScroll / 2, yScroll / 2);
				}
			}
			documentView.setDisplayedViewIndex(showenPageinDocView);
			thumbnailView.setSelection(showenPageinDocView);
			mSensorManager.registerListener(sensorListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
			updateProgress(showenPageinDocView + 1);
		}
	}

	/**
	 * Home resets zoom and scroll and finishes the activity; next and previous search one step
	 * forward or back at scale 1 and return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean next = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			if (!fileIsDamaged) {
				documentView.setScale(1.0f);
				documentView.setXScroll(0);
				documentView.setYScroll(0);
			}
			getActivity().finish();
			break;
		case R.id.next:
			if (searcher.task != null) {
				documentView.setScale(1.0f);
				searcher.task.search(1);
			}
			next = false;
			break;
		case R.id.previous:
			if (searcher.task != null) {
				documentView.setScale(1.0f);
				searcher.task.search(-1);
			}
			next = false;
			break;
		default:
			next = super.onOptionsItemSelected(item);
			break;
		}
		return next;
	}
	
	/**
	 * Opens the page picker popup just below the given screen y, first hiding the thumbnail strip
	 * if it is shown.
	 */
	@SuppressWarnings("deprecation")
	private void showStatusPopup(int height) {
		if (thumbnailView.isVisible()) {
			toggleUI();
		}
		movingPageLayout
				.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The seek bar uses one-based page numbers from 1 to the page count; progress 0 is pushed
		// back to 1 in onProgressChanged.
		movingPageSeekBar.setMax(core.countPages());
		movingPageSeekBar.setProgress(documentView
				.getDisplayedViewIndex() + 1);
		textPages.setText(String.format("%d/%d",
				documentView.getDisplayedViewIndex() + 1, core.countPages()));
		movingPageSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Jumps only when the released position differs from the displayed page.
						// Example: on index 4 (page 5), releasing at 9 sets index 8.
						int page = documentView.getDisplayedViewIndex();
						int currentPage = seekBar.getProgress();
						if (currentPage != page + 1) {
							if (currentPage <= core.countPages()
									&& currentPage >= 0) {
								documentView.setDisplayedViewIndex(currentPage - 1);
							}
							movingPageLayout.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.thumbnailer_gradient));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (progress == 0) {
							seekBar.setProgress(1);
						}
						textPages
								.setText(String.format("%d/%d", seekBar.getProgress(),
										core.countPages()));
					}
				});
		changeStatusPopUp.setContentView(movingPageLayout);
		changeStatusPopUp.setWidth(LayoutParams.MATCH_PARENT);
		changeStatusPopUp.setHeight(LayoutParams.WRAP_CONTENT);
		changeStatusPopUp.setFocusable(true);
		changeStatusPopUp.setAnimationStyle(R.style.Animation_Popup);
		// The popup background is a blur of the strip of the document as tall as the measured
		// picker layout; it is shown only while the fragment is attached.
		if (isAdded()) {
			Bitmap blured = BlurBuilder.blurRect(documentView, movingPageLayout.getMeasuredHeight());
			if (blured != null) {
				movingPageLayout.setBackgroundDrawable(new BitmapDrawable(blured));
			}
			changeStatusPopUp.setBackgroundDrawable(getResources().getDrawable(R.drawable.thumbnailer_gradient));
			changeStatusPopUp.showAtLocation(movingPageLayout, Gravity.NO_GRAVITY, 0, height);
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// All items start hidden, and search and the progress bar are shown only for a readable
		// document.
		inflater.inflate(R.menu.read, menu);

		final android.app.ActionBar ab = getActivity().getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);

		searchItem = menu.findItem(R.id.search);
		previousItem = menu.findItem(R.id.previous);
		nextItem = menu.findItem(R.id.next);
		progressItem = menu.findItem(R.id.progressBar1);
		
		searchItem.setVisible(false);
		progressItem.setVisible(false);
		previousItem.setVisible(false);
		nextItem.setVisible(false);

		if (!fileIsDamaged) {
			searchItem.setVisible(true);
			progressItem.setVisible(true);
			// With no Searcher yet, a new one is bound to the menu; if the search view was open
			// when state was saved, its text is restored and marked active.
			if (searcher == null) {
				if (savedInstanceState != null
						&& savedInstanceState.getBoolean(STATE_SEARCH_VIEW)) {
					searcher = new Searcher(menu, savedInstanceState
							.getString(STATE_TEXT_SEARCH));
					searcher.setActiveSearchView(true);
				} else {
					searcher = new Searcher(menu, null);
				}
			} else {
				// A Searcher built earlier from a saved query has no menu binding, so it is
				// replaced by one bound to the menu, and an unfinished search is resumed.
				String savedQuery = "";
				Boolean recreating = false;
				if (savedInstanceState != null) {
					savedQuery = savedInstanceState.getString(STATE_SEARCH, "");
					recreating = savedInstanceState.getBoolean(SEARCH_RECREATING);
				}
				if (savedInstanceState != null
						&& savedInstanceState.getBoolean(STATE_SEARCH_VIEW)) {
					searcher = new Searcher(menu, savedQuery);
					searcher.setActiveSearchView(true);
					searcher.startSearchMode(savedQuery);
					// Below Jelly Bean an unfinished, not-recreating search restarts one page back
					// against its direction. Example: position 5 moving forward (direction 1)
					// resumes at page 4.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						if (!savedInstanceState
								.getBoolean(STATE_SEARCH_FINISHED)) {
							// The recreating flag is cleared in the saved bundle so the resume
							// happens only once.
							if (recreating) {
								savedInstanceState.putBoolean(SEARCH_RECREATING, false);
							} else {
								int page = savedInstanceState
										.getInt(SEARCH_POSITION);
								if (savedInstanceState
										.getInt(SEARCH_DIRECTION) >= 0) {
									page--;
								} else {
									page++;
								}
								searcher.task.search(savedInstanceState
										.getInt(SEARCH_DIRECTION), page,
										savedInstanceState.getInt(SEARCH_START));
							}
						}
					} else if (recreating) {
						savedInstanceState.putBoolean(SEARCH_RECREATING, false);
						searcher.task
							.search(savedInstanceState.getInt(SEARCH_DIRECTION),
									savedInstanceState.getInt(SEARCH_POSITION),
									savedInstanceState.getInt(SEARCH_START));
					}
				}
			}

			MenuItem progressItem = menu.findItem(R.id.progressBar1);
			RelativeLayout layout = (RelativeLayout) progressItem
					.getActionView().findViewById(R.id.progressBar_layout);

			progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
			progressBar.setIndeterminate(false);
			int ori = getResources().getConfiguration().orientation;
			// In landscape the progress bar area is widened to 1.5 times its measured width.
			// Example: 200 px measured gives 300 px.
			if (ori == Configuration.ORIENTATION_LANDSCAPE) {
				layout.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
						MeasureSpec
								.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				int measuredWidth = layout.getMeasuredWidth();
				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						(int) (measuredWidth * 1.5), LayoutParams.MATCH_PARENT);
				layout.setLayoutParams(layoutParams);
				progressBar.setLayoutParams(new RelativeLayout.LayoutParams(
						(int) (measuredWidth * 1.5), LayoutParams.MATCH_PARENT));
			}
			progressBar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The popup is placed just below the progress bar by adding its height to its
					// screen y.
					int[] location = new int[2];
					v.getLocationOnScreen(location);
					showStatusPopup(location[1] + progressBar.getHeight());
				}
			});
			updateProgress(currentPage + 1);
			// Posted so the action view is laid out first; if the picker was open before
			// recreation, it is reopened once and the flag is cleared.
			progressBar.post(new Runnable() {
				@Override
				public void run() {
					if (progressBar != null
							&& savedInstanceState != null) {
						if (savedInstanceState.getBoolean(SAVED_PICKER_STATE)) {
							progressBar.callOnClick();
							savedInstanceState.putBoolean(SAVED_PICKER_STATE, false);
						}
					}
				}
			});
		}
	}

	/**
	 * Progress is one-based against the page count; nothing happens before the menu has created
	 * the bar.
	 */
	private void updateProgress(int progress) {
		if (progressBar != null) {
			progressBar.setMax(core.countPages());
			progressBar.setProgress(progress);
		}
	}

	/**
	 * Holds the search state for the action-bar search view and a DocumentSearchTask on the
	 * current core. active means a query has been submitted and results are navigable;
	 * activeSearchView means the search view was opened.
	 */
	private class Searcher {

		private DocumentSearchTask task;
		private boolean active;
		private boolean activeSearchView;
		private SearchView searchView;

		/**
		 * Binds search to the menu items; needs searchItem and the other menu fields already set
		 * by onCreateOptionsMenu.
		 */
		public Searcher(Menu menu, String searchQuery) {
			task = new DocumentSearchTask(context, core);
			initAction(menu, searchQuery);
		}

		/**
		 * Used before the menu exists; it only stores the query and possibly sets search mode,
		 * leaving the menu binding for onCreateOptionsMenu.
		 */
		public Searcher(String searchQuery) {
			task = new DocumentSearchTask(context, core);
			startSearchMode(searchQuery);
		}

		/**
		 * Wires the menu item: clicking it marks the view opened, collapsing it leaves search
		 * mode. A given query expands the view and fills it in without submitting.
		 */
		protected final void initAction(Menu menu, final String searchQuery) {
			try {
				setActive(false);
				searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem searchThingy) {
								activeSearchView = true;
								return false;
							}
						});
				searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
							@Override
							public boolean onMenuItemActionCollapse(MenuItem item) {
								// Leaving search resets the menu to show progress, empties the
								// query, clears the shared result so no page shows highlights, and
								// redraws the pages.
								if (searcher.isActive()) {
									progressItem.setVisible(true);
									previousItem.setVisible(false);
									nextItem.setVisible(false);
									setActive(false);
									searchView.setQuery("", false);
									documentView.scrollTo(0, 0);
									SearchTaskResult.set(null);
									documentView.resetupChildren();
								}
								activeSearchView = false;
								return true;
							}

							@Override
							public boolean onMenuItemActionExpand(MenuItem item) {
								return true;
							}
						});

				searchView = (SearchView) searchItem.getActionView();
				searchView.setOnQueryTextListener(new SearchQueryListener(searchView));

				if (searchQuery != null) {
					searchItem.expandActionView();
					searchView.setQuery(searchQuery, false);
					// While the thumbnail strip is shown, focus is removed so the keyboard does
					// not cover it.
					if (thumbnailView.isVisible()) {
						searchView.clearFocus();
					}
				}
			} catch (NullPointerException e) {
				Log.e(LOG_TAG, "Null pointer in initAction");
			}
		}

		/**
		 * Resets zoom and stores the query. Search-mode items change only when active or saved as
		 * active, and only once progressItem exists. An empty or blank query shows the progress
		 * bar instead of previous and next.
		 */
		private final void startSearchMode(String query) {
			documentView.setScale(1.0f);
			task.setQuery(query);
			if (isActive() || savedInstanceState.getBoolean(STATE_SEARCH_ACTIVE)) {
				if (progressItem != null) {
					setActive(true);
					boolean isQueryEmpty = query.trim().isEmpty();
					progressItem.setVisible(isQueryEmpty);
					previousItem.setVisible(!isQueryEmpty);
					nextItem.setVisible(!isQueryEmpty);
					searchView.setIconified(false);
					searchView.clearFocus();
				}
			}
		}

		public void setActive(boolean active) {
			this.active = active;
		}

		public boolean isActive() {
			return active;
		}

		public void setActiveSearchView(boolean activeSearchView) {
			this.activeSearchView = activeSearchView;
		}

		public boolean isActiveSearchView() {
			return activeSearchView;
		}

		/**
		 * Always saves whether the search view was open. With no active search only the typed text
		 * is kept. With an active search the query, direction, page and start position are kept,
		 * and the task is stopped after saving.
		 */
		public void saveState(Bundle outState) {
			String searchText = "";
			try {
				SearchView searchView = (SearchView) searchItem.getActionView();
				searchText = searchView.getQuery().toString();
			} catch (NullPointerException e) {

			}
			outState.putBoolean(STATE_SEARCH_VIEW, searcher.isActiveSearchView());
			if (!isActive()) {
				outState.putString(STATE_TEXT_SEARCH, searchText);
				outState.putBoolean(STATE_SEARCH_ACTIVE, false);
			} else {
				outState.putBoolean(STATE_SEARCH_ACTIVE, true);
				outState.putString(STATE_SEARCH, task.getQuery());
				outState.putInt(SEARCH_DIRECTION, task.directionMode);
				outState.putInt(SEARCH_POSITION, task.searchingPage);
				outState.putInt(SEARCH_START, task.startSearchPage);
				outState.putBoolean(SEARCH_RECREATING, false);
				// A search still running is saved as unfinished and flagged as recreating, which
				// makes onCreateOptionsMenu resume it.
				if (searcher.task.isSearching()) {
					outState.putBoolean(STATE_SEARCH_FINISHED, false);
					outState.putBoolean(SEARCH_RECREATING, true);
				} else {
					outState.putBoolean(STATE_SEARCH_FINISHED, true);
				}
				task.stop();
			}
		}

		/**
		 * Binds SearchTask to this fragment: a hit is stored as the shared result and the reader
		 * moves to its page.
		 */
		private final class DocumentSearchTask extends SearchTask {

			private String query;

			private DocumentSearchTask(Context context, MuPDFCore core) {
				super(context, core);
			}

			@Override
			protected void onTextFound(SearchTaskResult result) {
				SearchTaskResult.set(result);
				// Ask the ReaderView to move to the resulting page
				documentView.setDisplayedViewIndex(result.pageNumber);
				documentView.resetupChildren();
				if (Searcher.this.searchView != null) {
					Tools.hideKeyboard(Searcher.this.searchView);
				}
			}

			public void setQuery(String query) {
				this.query = query;
			}

			/**
			 * Searches from the displayed page; the last go argument is one page after it for a
			 * negative direction and one before it otherwise. Example: displayed index 4,
			 * direction 1 gives go(query, 1, 4, 4, 3).
			 */
			public void search(int direction) {
				int displkayPage = documentView.getDisplayedViewIndex();
				int searchPage;
				if (direction < 0) {
					searchPage = displkayPage + 1;
				} else {
					searchPage = displkayPage - 1;
				}
				go(query, direction, displkayPage, displkayPage, searchPage);
				if (Searcher.this.searchView != null) {
					Tools.hideKeyboard(Searcher.this.searchView);
				}
			}

			/**
			 * Used to resume a saved search with its stored page and start values.
			 */
			public void search(int direction, int searchPage, int start) {
				go(query, direction, searchPage, searchPage, start);
				if (Searcher.this.searchView != null) {
					Tools.hideKeyboard(Searcher.this.searchView);
				}
			}

			public String getQuery() {
				return query;
			}
		}

		private final class SearchQueryListener implements SearchView.OnQueryTextListener {

			private SearchView searchView;

			public SearchQueryListener(SearchView searchView) {
				this.searchView = searchView;
			}

			/**
			 * Clears the old highlights, trims the query and runs a search in direction 0 from the
			 * displayed page.
			 */
			@Override
			public boolean onQueryTextSubmit(String query) {
				SearchTaskResult.set(null);
				documentView.resetupChildren();
				query = query.trim();
				Searcher.this.setActive(true);
				Searcher.this.startSearchMode(query);
				searchView.setIconified(false);
				searchView.setQuery(query, false);
				Searcher.this.task.search(0);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Edits while a search is active replace the query for next and previous; clearing
				// the text goes back to showing the progress bar.
				if (Searcher.this.isActive()) {
					Searcher.this.task.setQuery(newText);
					if (newText.isEmpty()) {
						if (progressItem != null) {
							progressItem.setVisible(true);
							previousItem.setVisible(false);
							nextItem.setVisible(false);
						}
					}
				}
				return false;
			}
		}
	}

	/**
	 * The thumbnail strip: a horizontal list of page images over a blurred snapshot of the page,
	 * shown and hidden by sliding and fading. Page bitmaps come from thumbnailTaskManager or are
	 * queued as tasks that render into a per-document cache directory.
	 */
	private class ThumbnailView {

		private final File thCacheDir = Thumbnailer.getThumbnailCacheDir(context, pdfPath);
		/**
		 * Width of each thumbnail by position, first the estimate used in getView, then the
		 * laid-out width; setSelection reads it to centre a page.
		 */
		private final SparseIntArray widths = new SparseIntArray(dummies.length);
		/**
		 * Fallback width for every thumbnail, from page 0, used until a full per-page width list
		 * arrives.
		 */
		private int widthFirstPage = Thumbnailer.getThumbnailWidth(core, 0);

		private HListView scroller;

		private int thumbnailWidth;

		private FrameLayout background;

		private ImageView blurred;

		public ThumbnailView() {
			thCacheDir.mkdirs();

			background = new FrameLayout(context);

			blurred = new ImageView(context);
			blurred.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
					Gravity.CENTER));
			blurred.setImageResource(R.drawable.thumbnailer_gradient);

			background.addView(blurred);

			scroller = new HListView(context);

			scroller.setLayoutParams(new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, Thumbnailer.TH_H + 10,
					Gravity.BOTTOM));

			final ViewGroup.LayoutParams imageLayoutParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, Thumbnailer.TH_H);
			final FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM
					| Gravity.RIGHT);

			scroller.setAdapter(new ArrayAdapter<Object>(context, 0, dummies) {
				public View getView(final int position, View v,
						ViewGroup parent) {
					// Uses the page's own width only when the list has exactly one entry per page;
					// an empty, partial or missing list falls back to the first page's width.
					if (listPagesWidth != null) {
						if (listPagesWidth.isEmpty()
								|| listPagesWidth.size() != core.countPages()) {
							thumbnailWidth = widthFirstPage;
						} else {
							thumbnailWidth = listPagesWidth.get(position);
						}
					} else {
						thumbnailWidth = widthFirstPage;
					}
					widths.put(position, thumbnailWidth);
					final ViewGroup layout;
					final ImageView img;
					final TextView txt;
					// A new item is a frame with the image and a page-number label in the bottom
					// right; a recycled one keeps its children and only gets the new width.
					if (v == null) {
						layout = new FrameLayout(context);
						layout.setBackgroundResource(R.drawable.mru_bg_states);
						img = new ImageView(context);
						ViewGroup.LayoutParams tempParams = new ViewGroup.LayoutParams(
								imageLayoutParams);
						tempParams.width = thumbnailWidth;
						img.setLayoutParams(tempParams);
						img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
						img.setAdjustViewBounds(true);
						layout.addView(img);
						txt = new TextView(context);
						txt.setLayoutParams(textLayoutParams);
						Resources resources = context.getResources();
						txt.setTextColor(resources
								.getColor(android.R.color.white));
						txt.setBackgroundColor(resources
								.getColor(android.R.color.white));
						txt.setTextColor(resources
								.getColor(R.color.thumbnailer_bg));
						txt.setPadding(8, 4, 8, 4);
						layout.addView(txt);
					} else {
						layout = (ViewGroup) v;
						img = (ImageView) layout.getChildAt(0);
						ViewGroup.LayoutParams tempParams = img
								.getLayoutParams();
						tempParams.width = thumbnailWidth;
						img.setLayoutParams(tempParams);
						txt = (TextView) layout.getChildAt(1);
					}
					txt.setText("" + (position + 1));

					img.setTag(position);
					// A missing or recycled cached bitmap shows a plain colour and queues a render
					// task for this position and width.
					Bitmap tempBmp = thumbnailTaskManager.getResult(position);
					if (tempBmp == null || tempBmp.isRecycled()) {
						if (isAdded()) {
							img.setImageDrawable(getResources().getDrawable(R.color.thumbnail_bg));
						}
						PDFThumbnailDownloadTask task = new PDFThumbnailDownloadTask(core, thCacheDir, img, position, thumbnailWidth);
						thumbnailTaskManager.addTask(task);
					} else {
						img.setImageBitmap(tempBmp);
					}
					
					img.setTag(position);

					// The thumbnail of the displayed page gets the pressed background.
					if (position == documentView.getDisplayedViewIndex())
						layout.setBackgroundResource(R.drawable.mru_bg_pressed);
					else
						layout.setBackgroundResource(R.drawable.mru_bg_states);
					// Replaces the estimated width with the laid-out width, so centring uses real
					// sizes. A recycled layout keeps its one listener, which reads the page it
					// shows now from the image's tag.
					if (v == null)
						layout.addOnLayoutChangeListener(new OnLayoutChangeListener() {
									@Override
									public void onLayoutChange(View v, int left, int top, int right,
											int bottom, int oldLeft, int oldTop, int oldRight,
											int oldBottom) {
										final int width = right - left;
										widths.put((Integer) img.getTag(), width);
									}
								});
					return layout;
				}
			});

			// Tapping a thumbnail hides the strip and jumps to that page.
			scroller.setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(it.sephiroth.android.library.widget.AdapterView<?> adapterView,
										View view, int pos, long id) {
							toggleUI();
							documentView.setDisplayedViewIndex(pos);
						}
					});

			background.addView(scroller);
			background.setVisibility(View.GONE);
		}

		/**
		 * Takes a snapshot of the page view and blurs it on the thread pool; BlurTask takes its
		 * own snapshot before running.
		 */
		private void startBlurTask() {
			if (documentView != null) {
				BlurBuilder.getScreenshot(documentView);
				new BlurTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			}
		}

		/**
		 * Re-arms the blur listeners on every call. For a real page it centres the thumbnail and
		 * repaints the highlight on visible items. Example: a 1080 px list and a 200 px item give
		 * a left offset of 440.
		 */
		public void setSelection(int page) {
			scroller.removeCallbacks(blurUpdater);
			scroller.post(blurUpdater);
			if (page != -1) {
				// While the strip is hidden the list jumps straight to the page, so the smooth
				// scroll starts near it.
				if (getView().getVisibility() == View.GONE) {
					scroller.setSelection(page);
				}
				int itemWidth = widths.get(page);
				int width = scroller.getWidth();
				scroller.smoothScrollToPositionFromLeft(page, (width - itemWidth) / 2);

				// Only visible children exist, so this repaints just what is on screen; each
				// image's tag holds its page.
				for (int k = 0; k < scroller.getChildCount(); k++) {
					ViewGroup p = (ViewGroup) scroller.getChildAt(k);
					if (p != null) {
						ImageView v = (ImageView) p.getChildAt(0);
						int pagNumber = (Integer) v.getTag();
						if (pagNumber == documentView
								.getDisplayedViewIndex())
							p.setBackgroundResource(R.drawable.mru_bg_pressed);
						else
							p.setBackgroundResource(R.drawable.mru_bg_states);
					}
				}
			}
		}

		public View getView() {
			return background;
		}

		/**
		 * Reports the fragment's uiVisible flag, not the view's visibility, so it changes as soon
		 * as toggleUI runs.
		 */
		public boolean isVisible() {
			return uiVisible;
		}

		public void setVisibility(final int visibility) {
			// Showing slides the list up from below by one thumbnail height to 20 px above rest,
			// stretched to 1.1 over 100 ms, then settles in 50 ms, while the backdrop fades in.
			if (visibility == View.VISIBLE) {
				if (searcher != null && searcher.searchView != null) {
					if (!searcher.searchView.isIconified()) {
						Tools.hideKeyboard(searcher.searchView);
					}
				}
				scroller.setTranslationY(Thumbnailer.TH_H);
				scroller.animate()
						.translationY(-20)
						.scaleY(1.1f)
						.setListener(
								new AnimationFinishedListener() {
									@Override
									public void onAnimationEnd(
											Animator animation) {
										scroller.animate()
												.translationY(0)
												.scaleY(1)
												.setListener(null)
												.setDuration(50).start();
									}
								}).setDuration(100).start();

				background.setVisibility(visibility);
				background.setAlpha(0.0f);
				background.animate().alpha(1.0f).setListener(null).start();

				// Selects now and again after the next layout pass, when the list has its real
				// width for centring.
				setSelection(documentView.getDisplayedViewIndex());
				scroller.post(new Runnable() {
					@Override
					public void run() {
						setSelection(documentView.getDisplayedViewIndex());
					}
				});
			} else {
				// Hiding slides the list down over 80 ms and fades the backdrop, which becomes
				// GONE only when the fade ends.
				scroller.setTranslationY(0);
				scroller.animate().translationY(Thumbnailer.TH_H).setListener(null)
						.setDuration(80).start();
				background.setAlpha(1.0f);
				background.animate().alpha(0.0f)
						.setListener(new AnimationFinishedListener() {
							@Override
							public void onAnimationEnd(Animator animation) {
								background.setVisibility(visibility);
							}
						});
			}
		}

		/**
		 * Installs two listeners that refresh the blurred backdrop, and the picker's blur if the
		 * popup is open: one when a slide finishes, one when the adapter finishes a page.
		 */
		private final Runnable blurUpdater = new Runnable() {
			@Override
			public void run() {
				if (documentView != null) {
					documentView.setSlideListener(new MyReaderView.OnSlideFinishedListener() {
						@Override
						public void onSlideFinished() {
							startBlurTask();
							if (changeStatusPopUp.isShowing()) {
								int measuredHeight = movingPageLayout.getMeasuredHeight();
								Bitmap blured = BlurBuilder.blurRect(documentView, measuredHeight);
								if (blured != null) {
									movingPageLayout.setBackgroundDrawable(new BitmapDrawable(blured));
								}
							}
						}
					});
				}
				pdfPageAdapter.setListener(new OnGetPage() {
					@Override
					public void finishedGetPage() {
						startBlurTask();
						if (changeStatusPopUp.isShowing()) {
							int measuredHeight = movingPageLayout.getMeasuredHeight();
							Bitmap blured = BlurBuilder.blurRect(documentView, measuredHeight);
							if (blured != null) {
								movingPageLayout.setBackgroundDrawable(new BitmapDrawable(blured));
							}
						}
					}
				});
			}
		};

		/**
		 * The snapshot is taken in onPreExecute on the UI thread, and only the blur runs in the
		 * background.
		 */
		private final class BlurTask extends AsyncTask<Void, Void, Bitmap> {
			Bitmap preview = null;

			@Override
			protected void onPreExecute() {
				preview = BlurBuilder.getScreenshot(documentView);
			}

			@Override
			protected Bitmap doInBackground(Void... params) {
				// Retries a null blur up to 10 times, 100 ms apart, about one second in all, and
				// returns null if every try fails, leaving the old backdrop.
				for (int i = 0; i < 10; i++) {
					try {
						Bitmap blured = BlurBuilder.blur(context, preview);
						if (blured == null) {
							throw new NullPointerException("Bitmap is null");
						}
						return blured;
					} catch (NullPointerException e) {
						try {
							Thread.sleep(100);
							Log.e(LOG_TAG, "NullPointer in AsyncTask");
						} catch (InterruptedException e1) {
						}
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					blurred.setBackgroundDrawable(new BitmapDrawable(context
							.getResources(), result));
				}
			}
		}
	}

	/**
	 * Toggles the rotation lock; the icon's tag holds its state and is compared by reference to
	 * LOCK and UNLOCK.
	 */
	private OnClickListener lockListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			currentOrientation = getResources().getConfiguration().orientation;
			// Unlocking hands orientation back to the sensor.
			if (imageLock.getTag() == UNLOCK) {
				imageLock.setImageDrawable(getResources().getDrawable(R.drawable.rotate_lock));
				imageLock.setTag(LOCK);
				getActivity().setRequestedOrientation(
						ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			} else {
				// Locking fixes the sensor orientation to the current landscape or portrait and
				// records it, which the accelerometer listener checks before showing the icon.
				mSensorManager.registerListener(sensorListener, mSensorManager
						.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
				imageLock.setImageDrawable(getResources().getDrawable(R.drawable.rotate_unlock));
				imageLock.setTag(UNLOCK);
				if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
					getActivity()
							.setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				} else {
					getActivity()
							.setRequestedOrientation(
									ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				lastOrientation = getActivity().getRequestedOrientation();
			}
			// Cancels any pending fade and shows the icon at full opacity after the click.
			imageLock.animate().cancel();
			imageLock.setAlpha(1.0f);
			imageLock.animate().setStartDelay(1000).setDuration(300).start();
		}
	};

	private void toggleUI() {
		uiVisible = !uiVisible;
		final int vis = uiVisible ? View.VISIBLE : View.GONE;
		thumbnailView.setVisibility(vis);
	}

	/**
	 * Shows the lock icon unless both stored codes already equal the new one, then sets both to
	 * it. Example: in L 1 and P 0, a new code of 0 shows it and both become 0.
	 */
	private void changeOrientation(int currentOrientationinP) {
		if (currentOrientationinP != lastShowenInL ||
				currentOrientationinP != lastShowenInP) {
			showLock();
			lastShowenInL = currentOrientationinP;
			lastShowenInP = currentOrientationinP;
		}
	}
	
	/**
	 * Shows the icon at full opacity and fades it out over 2 seconds, hiding it when the fade
	 * ends; a new call cancels a fade in progress.
	 */
	private void showLock() {
		imageLock.animate().cancel();
		imageLock.setVisibility(View.VISIBLE);
		imageLock.setAlpha(1.0f);
		imageLock.animate().setDuration(2000).alpha(0.0f)
				.setListener(new AnimationFinishedListener() {
					@Override
					public void onAnimationEnd(Animator animation) {
						imageLock.setVisibility(View.GONE);
					}
				}).start();
	}

	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		// Reads x acceleration in m/s²: below 1 in magnitude counts as upright (code 0), above 7
		// as sideways (code 1), and values between are ignored.
		@Override
		public void onSensorChanged(SensorEvent event) {
			int t = event.sensor.getType();
			if (t == Sensor.TYPE_ACCELEROMETER) {
				accelData = event.values.clone();
				int currentOrientationinP;
				if (Math.abs(accelData[0]) < 1) {
					currentOrientationinP = 0;
					lastShowenInP = currentOrientationinP;
					// The upright code offers the lock icon unless the lock is set to sensor
					// portrait.
					if (lastOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
						changeOrientation(currentOrientationinP);
					}
				} else if (Math.abs(accelData[0]) > 7) {
					currentOrientationinP = 1;
					lastShowenInL = currentOrientationinP;
					// The sideways code offers it only after an upright reading and unless the
					// lock is set to sensor landscape.
					if (       lastOrientation != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
							&& lastShowenInP == 0) {
						changeOrientation(currentOrientationinP);
					}
				}
			}
		}
	};

}
