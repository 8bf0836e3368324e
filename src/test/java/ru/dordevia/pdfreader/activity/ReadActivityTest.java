/*
 * Opens PDFs made by TestSupport in ReadActivity through VIEW intents and checks what the reader
 * shows. That covers the title, page index, the progress bar's n/max text, popups, thumbnails,
 * zoom, search highlights, and the state kept across pause and resume. Helpers reach views by
 * their position under android.R.id.content and private fields by reflection. Input comes from
 * synthetic MotionEvents at the shadow clock's time. Each case starts from reset statics; the
 * database and preferences are filled only by the case that needs them.
 */
package ru.dordevia.pdfreader.activity;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import it.sephiroth.android.library.widget.HListView;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.artifex.mupdfdemo.SearchTaskResult;

import android.graphics.Point;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.light.R;
import ru.dordevia.pdfreader.tools.DatabaseManager;
import ru.dordevia.pdfreader.ui.PDFReaderView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reader, with ReadActivity started by a VIEW intent as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ReadActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Application application;
	private ActivityController<ReadActivity> controller;
	private ReadActivity activity;

	@Before
	public void setUp() throws Exception {
		// Without this, the database singleton and the bitmap caches would carry rows and images
		// over from an earlier case.
		TestSupport.resetStatics();
		application = RuntimeEnvironment.getApplication();
	}

	private static final String FOX = "The quick brown fox jumps over the lazy dog";

	/**
	 * Each page holds two lines: Page n, counted from 1, then FOX. FOX is the wider line, so it
	 * sets the text block's width.
	 */
	private File pdf(String name, int pages) throws Exception {
		String[] texts = new String[pages];
		for (int i = 0; i < pages; i++)
			texts[i] = "Page " + (i + 1) + "\n" + FOX;
		return TestSupport.makePdf(new File(folder.getRoot(), name), texts);
	}

	private static Intent view(Uri uri) {
		return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
	}

	private ReadActivity open(Uri uri) throws Exception {
		// setup takes the activity through create, start and resume to visible. The half second of
		// idling that follows lets posted loading and rendering run.
		controller = Robolectric.buildActivity(ReadActivity.class, view(uri)).setup();
		activity = controller.get();
		idle(500);
		return activity;
	}

	/** Lets renders, animations and posted work run for about the given time. */
	private static void idle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		// The condition waits on real time, so each round still idles 20 ms of fake time and
		// sleeps 20 ms. The extra 10 s only bounds a stuck loop.
		TestSupport.idleUntil(() -> System.currentTimeMillis() > end, millis + 10000);
	}

	private View content() {
		// The fragment's root view. It is a layout holding the reader when the document opened, or
		// a TextView with the reason when it did not.
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private PDFReaderView reader() {
		return (PDFReaderView) ((ViewGroup) content()).getChildAt(0);
	}

	private String progress() {
		// The bar counts pages from 1, so displayed index 2 of 4 reads 3/4.
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
		return bar.getProgress() + "/" + bar.getMax();
	}

	@Test
	public void opensAFileUriOnThePageLastRead() throws Exception {
		File file = pdf("Some book.pdf", 4);
		// The database says page 2 was last read, and preferences list another file first. Opening
		// must both restore that page and move this path to the front of the list, pushing the
		// other to mru.1.
		DatabaseManager db = DatabaseManager.getInstance(application);
		db.checkFileAndAddIfNotExist(file.getPath());
		db.changePage(file.getPath(), 2);
		PreferenceManager.getDefaultSharedPreferences(application).edit().putString("mru.0", "/other.pdf").commit();

		open(Uri.fromFile(file));

		assertEquals("Some book", activity.getTitle().toString());
		assertEquals(2, reader().getDisplayedViewIndex());
		assertEquals("3/4", progress());
		assertEquals(file.getPath(), PreferenceManager.getDefaultSharedPreferences(application).getString("mru.0", null));
		assertEquals("/other.pdf", PreferenceManager.getDefaultSharedPreferences(application).getString("mru.1", null));
		// Also waits until Tools.getIcon gives a non-empty result for this path after opening.
		TestSupport.idleUntil(() -> Tools.getIcon(application, file.getPath()).length() > 0, 10000);
	}

	@Test
	public void showsWhyAFileCannotBeRead() throws Exception {
		// A file that is not a PDF at all and a valid PDF with zero pages give two different
		// messages. The zero-page file must also stay out of the database.
		File garbage = folder.newFile("garbage.pdf");
		try (FileOutputStream out = new FileOutputStream(garbage)) {
			out.write("not a pdf".getBytes());
		}
		open(Uri.fromFile(garbage));
		assertEquals(application.getString(R.string.message_cannot_open_pdf), ((TextView) content()).getText().toString());

		File empty = TestSupport.makePdf(new File(folder.getRoot(), "empty.pdf"));
		open(Uri.fromFile(empty));
		assertEquals(application.getString(R.string.message_file_is_damaged), ((TextView) content()).getText().toString());
		for (BrowseData row : DatabaseManager.getInstance(application).getFiles())
			assertFalse(row.getPath(), row.getPath().equals(empty.getPath()));
	}

	/** A touch event at the present (fake) time, dispatched as the window would. */
	private static void touch(View v, int action, float x, float y, long downTime) {
		// Events share the down time of their gesture and take the fake clock's present as their
		// event time, so gesture detectors see the intervals the helpers idle for.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void tap(View v, float x, float y) {
		long down = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, down);
		// 50 ms between down and up keeps the pair short enough to count as a tap.
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		touch(v, MotionEvent.ACTION_UP, x, y, down);
	}

	/** A fast drag across the view, from fromX to toX. */
	private static void swipe(View v, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		touch(v, MotionEvent.ACTION_DOWN, fromX, y, down);
		// Ten moves 10 ms apart, each one a tenth of the way. From 900 to 100 on a 1000 px view,
		// the steps land at 820, 740 and so on down to 100.
		for (int i = 1; i <= 10; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			touch(v, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, y, down);
		}
		touch(v, MotionEvent.ACTION_UP, toX, y, down);
	}

	/** Serves one document: its path in the DATA column, or null there and the bytes. */
	public static class DocumentProvider extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider instance itself. Each case sets these
		 * before opening the content URI.
		 */
		static File file;
		static boolean withPath;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Ignores projection and selection. It always returns one row, whose single DATA
			// column holds the path or null.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
			cursor.addRow(new Object[] { withPath ? file.getPath() : null });
			return cursor;
		}

		@Override
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		@Override
		public String getType(Uri uri) {
			return "application/pdf";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void opensAContentUriByItsPathOrItsBytes() throws Exception {
		Robolectric.setupContentProvider(DocumentProvider.class, "test.documents");
		DocumentProvider.file = pdf("Shared.pdf", 2);
		Uri uri = Uri.parse("content://test.documents/document/7");

		DocumentProvider.withPath = true;
		open(uri);
		// With a path in DATA, the reader opens the file and takes its title from the file name.
		assertEquals("Shared", activity.getTitle().toString());
		assertEquals("1/2", progress());

		DocumentProvider.withPath = false;
		open(uri);
		// With DATA null, the bytes come through openFile and there is no name. The title falls
		// back to the app name, while both pages still load.
		assertEquals(application.getString(R.string.app_name), activity.getTitle().toString());
		assertEquals(2, reader().getAdapter().getCount());

		// a stream that comes in parts and reports only its first part as available
		byte[] bytes = Files.readAllBytes(DocumentProvider.file.toPath());
		// SequenceInputStream reports as available only what remains of its current part, here the
		// first 100 bytes. Reading only that much would lose the rest and fail the page count. The
		// second part's length is clamped to the bytes left.
		shadowOf(application.getContentResolver()).registerInputStream(uri, new SequenceInputStream(
				new ByteArrayInputStream(bytes, 0, 100), new ByteArrayInputStream(bytes, 100, bytes.length)));
		open(uri);
		assertEquals(2, reader().getAdapter().getCount());
	}

	@Test
	public void swipesTurnThePagesFittedToTheWidth() throws Exception {
		open(Uri.fromFile(pdf("three.pdf", 3)));
		PDFReaderView reader = reader();
		assertEquals(reader.getWidth(), reader.getDisplayedView().getWidth());
		assertEquals("1/3", progress());

		// A drag from right to left across 80% of the width turns forward. After 600 ms the
		// settled page sits flush at left 0.
		swipe(reader, reader.getWidth() * 0.9f, reader.getWidth() * 0.1f);
		idle(600);
		assertEquals(1, reader.getDisplayedViewIndex());
		assertEquals(0, reader.getDisplayedView().getLeft());
		assertEquals("2/3", progress());

		// The opposite drag returns to the first page.
		swipe(reader, reader.getWidth() * 0.1f, reader.getWidth() * 0.9f);
		idle(600);
		assertEquals(0, reader.getDisplayedViewIndex());
		assertEquals("1/3", progress());
	}

	@Test
	public void thePagePickerJumpsToThePageReleasedOn() throws Exception {
		open(Uri.fromFile(pdf("four.pdf", 4)));
		// A click on the progress bar opens the fragment's page popup, read through its private
		// changeStatusPopUp field.
		activity.findViewById(R.id.progressBar).performClick();
		idle(300);
		PopupWindow popup = (PopupWindow) TestSupport.getField(fragment(), "changeStatusPopUp");
		assertTrue(popup.isShowing());
		View layout = popup.getContentView();
		SeekBar seekBar = (SeekBar) layout.findViewById(R.id.movingPageSeekBar);
		assertEquals("1/4", ((TextView) layout.findViewById(R.id.pages)).getText().toString());
		assertTrue(layout.getBackground() instanceof BitmapDrawable);

		// Released on the thumb's place for page 3 of the 0..4 scale.
		float x = seekBar.getPaddingLeft() + (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) * 3 / 4f;
		long down = SystemClock.uptimeMillis();
		touch(seekBar, MotionEvent.ACTION_DOWN, x, seekBar.getHeight() / 2f, down);
		// Down and up at the same point with no move, so the page comes from where the thumb is
		// released.
		touch(seekBar, MotionEvent.ACTION_UP, x, seekBar.getHeight() / 2f, down);
		idle(300);
		assertEquals("3/4", ((TextView) layout.findViewById(R.id.pages)).getText().toString());
		assertEquals(2, reader().getDisplayedViewIndex());
		assertEquals("3/4", progress());
	}

	private Fragment fragment() {
		return activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	@Test
	public void aTapOnThePageTogglesTheThumbnailStrip() throws Exception {
		open(Uri.fromFile(pdf("four.pdf", 4)));
		// The broadcast hands the reader one thumbnail width per page. The third thumbnail must
		// later be 120 px wide, the third value sent.
		application.sendBroadcast(new Intent("widths.downloaded.action").putIntegerArrayListExtra("widths.list.send",
				new ArrayList<Integer>(Arrays.asList(100, 110, 120, 130))));
		ViewGroup strip = (ViewGroup) ((ViewGroup) content()).getChildAt(1);
		HListView thumbnails = (HListView) strip.getChildAt(1);
		assertEquals(View.GONE, strip.getVisibility());

		// A single tap on the page shows the strip, which starts out gone.
		tap(reader(), 100, 100);
		// Over a blur of the page, the thumbnails drawn at the broadcast widths.
		TestSupport.idleUntil(() -> strip.getChildAt(0).getBackground() instanceof BitmapDrawable
				&& thumbnails.getChildCount() > 2
				&& ((ImageView) ((ViewGroup) thumbnails.getChildAt(2)).getChildAt(0)).getDrawable() instanceof BitmapDrawable, 20000);
		assertEquals(View.VISIBLE, strip.getVisibility());
		ViewGroup third = (ViewGroup) thumbnails.getChildAt(2);
		ImageView image = (ImageView) third.getChildAt(0);
		// The image's tag holds the index of the page it shows.
		assertEquals(2, image.getTag());
		assertEquals(120, image.getWidth());

		// A tap inside the third thumbnail, in the list's own coordinates, jumps to that page and
		// hides the strip again.
		tap(thumbnails, third.getLeft() + 10, 50);
		idle(1000);
		assertEquals(2, reader().getDisplayedViewIndex());
		assertEquals(View.GONE, strip.getVisibility());
	}

	private void doubleTap(View v, float x, float y) {
		tap(v, x, y);
		// 100 ms between the taps keeps the pair within the platform's double-tap timeout.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		tap(v, x, y);
	}

	@Test
	public void aDoubleTapZoomsOntoTheTextBlockAndBack() throws Exception {
		open(Uri.fromFile(pdf("two.pdf", 2)));
		PDFReaderView reader = reader();
		View page = reader.getDisplayedView();
		// Waits for the page's mEntire field to be set before tapping.
		TestSupport.idleUntil(() -> TestSupport.getField(page, "mEntire") != null, 20000);

		doubleTap(reader, 100, 100);
		TestSupport.idleUntil(() -> reader.getScale() > 1, 20000);
		idle(600);
		// The text block, 72 points from the left, spans the width; the part in sight is drawn again at that size.
		float blockWidth = PDType1Font.HELVETICA.getStringWidth(FOX) / 1000 * 14;
		// The page view spans A4's 595 points, so this ratio turns points into pixels.
		float pixelsPerPoint = page.getWidth() / 595f;
		// Within 4 px, the block's left edge lands at x 0 and its right edge at the reader's
		// right. The zoom therefore fits the text block to the width.
		assertEquals(0, page.getLeft() + 72 * pixelsPerPoint, 4);
		assertEquals(reader.getWidth(), page.getLeft() + (72 + blockWidth) * pixelsPerPoint, 4);
		assertEquals(new Point(page.getWidth(), page.getHeight()), TestSupport.getField(page, "mPatchViewSize"));

		doubleTap(reader, 100, 100);
		TestSupport.idleUntil(() -> reader.getScale() == 1, 20000);
	}

	private Menu menu() {
		return shadowOf(activity).getOptionsMenu();
	}

	@Test
	public void searchMovesToTheHitsAndHighlightsThem() throws Exception {
		// The word sits on pages 1 and 3, counted from 0.
		File file = TestSupport.makePdf(new File(folder.getRoot(), "search.pdf"), "alpha", "one needle", "beta",
				"two needle", "gamma");
		open(Uri.fromFile(file));
		MenuItem searchItem = menu().findItem(R.id.search);
		searchItem.expandActionView();
		SearchView searchView = (SearchView) searchItem.getActionView();

		// The trailing space must not stop the match. Submitting from page 0, which has no hit,
		// moves the reader to page 1.
		searchView.setQuery("needle ", true);
		TestSupport.idleUntil(() -> SearchTaskResult.get() != null, 20000);
		idle(500);
		assertEquals(1, reader().getDisplayedViewIndex());
		assertEquals(1, SearchTaskResult.get().pageNumber);
		assertTrue(menu().findItem(R.id.next).isVisible());
		// The hit's box is drawn blue over the page.
		View page = reader().getDisplayedView();
		RectF box = SearchTaskResult.get().searchBoxes[0];
		// Box coordinates are in PDF points. Once they are scaled to view pixels, the pixel one
		// step inside the box's top left is sampled, so the outline itself is not read.
		float scale = page.getWidth() / 595f;
		Bitmap drawn = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
		page.draw(new Canvas(drawn));
		int pixel = drawn.getPixel((int) (box.left * scale) + 1, (int) (box.top * scale) + 1);
		assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > Color.red(pixel) + 50);

		// Next moves from 1 to 3, next again wraps past the last page back to 1, and previous
		// returns to 3.
		shadowOf(activity).clickMenuItem(R.id.next);
		TestSupport.idleUntil(() -> SearchTaskResult.get().pageNumber == 3, 20000);
		assertEquals(3, reader().getDisplayedViewIndex());
		shadowOf(activity).clickMenuItem(R.id.next);
		TestSupport.idleUntil(() -> SearchTaskResult.get().pageNumber == 1, 20000);
		shadowOf(activity).clickMenuItem(R.id.previous);
		TestSupport.idleUntil(() -> SearchTaskResult.get().pageNumber == 3, 20000);

		searchView.setQuery("absent", true);
		TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
		assertEquals(application.getString(R.string.text_not_found), ShadowToast.getTextOfLatestToast());

		searchView.setQuery("needle", true);
		TestSupport.idleUntil(() -> SearchTaskResult.get() != null, 20000);
		searchItem.collapseActionView();
		assertEquals(null, SearchTaskResult.get());
		assertFalse(menu().findItem(R.id.next).isVisible());
	}

	@Test
	public void pageScaleAndScrollOutlastAPause() throws Exception {
		File file = pdf("five.pdf", 5);
		open(Uri.fromFile(file));
		PDFReaderView reader = reader();
		// Page index 3 at scale 2, with its scroll, is the state that a pause must save. Resume
		// must bring it back even though the view was changed in between.
		reader.setDisplayedViewIndex(3);
		reader.setScale(2);
		idle(300);
		int yScroll = reader.getYScroll();

		controller.pause();
		// The pause has already written the page to the database when this is read.
		assertEquals(3, DatabaseManager.getInstance(application).getPage(file.getPath()));
		reader.setDisplayedViewIndex(0);
		reader.setScale(1);
		controller.resume();
		assertEquals(3, reader.getDisplayedViewIndex());
		assertEquals(2, reader.getScale(), 0);
		assertEquals(yScroll, reader.getYScroll());
		assertEquals("4/5", progress());

		// Saved in landscape, the scroll is halved in portrait.
		controller.pause();
		// The activity runs in portrait here, so a saved landscape orientation makes resume halve
		// the scroll: 800 would come back as 400.
		PreferenceManager.getDefaultSharedPreferences(application).edit()
				.putInt("lastOrientation", Configuration.ORIENTATION_LANDSCAPE).commit();
		controller.resume();
		assertEquals(yScroll / 2, reader.getYScroll());

		// Opened again, the page restored at scale 2 gets its sharp patch with no touch.
		controller.pause().stop().destroy();
		// Opened afresh, the page comes back at scale 2. The wait passes only once a patch of the
		// page view's size is made without any input.
		open(Uri.fromFile(file));
		View page = reader().getDisplayedView();
		TestSupport.idleUntil(() -> new Point(page.getWidth(), page.getHeight()).equals(TestSupport.getField(page, "mPatchViewSize")), 20000);
	}

	@Test
	public void theAccelerometerFlashesTheLockThatATapTurns() throws Exception {
		open(Uri.fromFile(pdf("one.pdf", 1)));
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		controller.pause().resume();
		View lock = ((ViewGroup) content()).getChildAt(2);
		assertEquals(View.GONE, lock.getVisibility());

		// Gravity of 9.8 moves from the y axis (x at 0.2) to the x axis (x at 9.5), as for a
		// device turned from upright onto its side. The lock control then shows.
		for (float x : new float[] { 0.2f, 9.5f }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { x, 9.8f - x, 0 }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
		}
		assertEquals(View.VISIBLE, lock.getVisibility());

		// Each click turns the lock. The first pins sensor portrait, and the second hands the
		// orientation back to the sensor.
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		lock.performClick();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
	}

	@Test
	public void backResetsTheZoomHomeFinishesAndANewUriReplacesTheDocument() throws Exception {
		open(Uri.fromFile(pdf("first.pdf", 2)));
		reader().setScale(3);
		// Back on a zoomed page both resets the scale and finishes. The first broadcast sent is
		// back.action.
		activity.onBackPressed();
		idle(100);
		assertEquals("back.action", shadowOf(application).getBroadcastIntents().get(0).getAction());
		assertEquals(1, reader().getScale(), 0);
		assertTrue(activity.isFinishing());

		open(Uri.fromFile(pdf("first.pdf", 2)));
		// A new VIEW intent to the running activity replaces its document. The title and page
		// count then come from second.pdf.
		controller.newIntent(view(Uri.fromFile(pdf("second.pdf", 3))));
		idle(500);
		assertEquals("second", activity.getTitle().toString());
		assertEquals(3, reader().getAdapter().getCount());

		reader().setScale(3);
		// The action bar's home item acts as back does: it resets the zoom and finishes.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(1, reader().getScale(), 0);
		assertTrue(activity.isFinishing());
	}
}
