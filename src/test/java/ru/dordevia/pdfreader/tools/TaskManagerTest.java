/*
 * Drives TaskManager through two test classes. NameTask records in the test's fields when it
 * starts, when it completes and how many tasks run at once, while Manager keeps a plain cache and
 * a list of recycled results, so the tests can see queue order, concurrency and where each result
 * goes. Two further tests use the real preview and thumbnail managers.
 */
package ru.dordevia.pdfreader.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import ru.dordevia.pdfreader.TestSupport;
import ru.dordevia.pdfreader.data.BrowseData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/** The render queue under the preview and thumbnail managers. */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Synchronized because makeTask adds to it off the test thread while the test polls it.
	 */
	private final List<String> started = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> completed = new ArrayList<String>();
	private final AtomicInteger running = new AtomicInteger();
	/**
	 * Peak value of running, raised under the test instance's lock so that reading and taking the
	 * maximum happen as one step.
	 */
	private int mostRunning;
	/**
	 * Kept closed so that a task built with wait stays inside makeTask until the test counts it
	 * down.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	/** Upper-cases its name; accepted unless rejected, cached under id. */
	class NameTask extends Task<String, String> {
		final String name;
		final Integer id;
		final boolean accept;
		final boolean wait;

		NameTask(String name, Integer id, boolean accept, boolean wait) {
			this.name = name;
			this.id = id;
			this.accept = accept;
			this.wait = wait;
		}

		@Override
		public String makeTask(String suffix) {
			started.add(name);
			synchronized (TaskManagerTest.this) {
				mostRunning = Math.max(mostRunning, running.incrementAndGet());
			}
			// An interrupt ends the wait or sleep early, and the task still returns a result.
			try {
				if (wait)
					release.await();
				else
					Thread.sleep(30);
			} catch (InterruptedException e) {
				// cancelled
			}
			running.decrementAndGet();
			// d returns null; the others return their name upper-cased plus the suffix, so a with
			// ! gives A!.
			return name.equals("d") ? null : name.toUpperCase() + suffix;
		}

		@Override
		public boolean taskComplited(String result) {
			completed.add(name);
			return accept;
		}

		@Override
		public Integer resultID() {
			return id;
		}
	}

	class Manager extends TaskManager<NameTask, String, String> {
		final Map<Integer, String> cache = new HashMap<Integer, String>();
		final List<String> recycled = new ArrayList<String>();
		int cacheChecks;

		Manager() {
			// The suffix every makeTask receives, as the results A! and C! show.
			super("!");
		}

		@Override
		protected void checkCache() {
			cacheChecks++;
		}

		@Override
		protected void recycleResult(String result) {
			recycled.add(result);
		}

		@Override
		public void putToCache(Integer id, String result) {
			cache.put(id, result);
		}

		@Override
		public String getResult(Integer id) {
			return cache.get(id);
		}

		@Override
		public void checkTasksSize() {
		}
	}

	@Test
	public void runsTasksOneAtATimeInOrderAndRoutesTheirResults() throws Exception {
		Manager manager = new Manager();
		manager.addTask(new NameTask("a", 1, true, false));
		manager.addTask(new NameTask("b", null, true, false));
		manager.addTask(new NameTask("c", 3, false, false));
		manager.addTask(new NameTask("d", 4, true, false), true);
		TestSupport.idleUntil(() -> completed.size() == 4, 5000);

		// The extra true given with d does not move it ahead: it still starts last.
		assertEquals(List.of("a", "b", "c", "d"), started);
		assertEquals(List.of("a", "b", "c", "d"), completed);
		assertEquals(1, mostRunning);
		// a, accepted with id 1, is cached; b has no id and c was rejected, so neither is cached,
		// and only c's result is recycled; d's null goes nowhere.
		assertEquals(Map.of(1, "A!"), manager.cache);
		assertEquals(List.of("C!"), manager.recycled);
		assertEquals(2, manager.cacheChecks);
	}

	@Test
	public void stopDropsTheQueueAndCancelsTheRunningTask() throws Exception {
		Manager manager = new Manager();
		manager.addTask(new NameTask("a", 1, true, true));
		manager.addTask(new NameTask("b", 2, true, false));
		TestSupport.idleUntil(() -> started.size() == 1, 5000);
		// stop comes while a is blocked inside makeTask; the latch is opened only afterwards.
		manager.stop();
		release.countDown();
		TestSupport.idleUntil(() -> running.get() == 0, 5000);

		manager.addTask(new NameTask("c", 3, true, false));
		TestSupport.idleUntil(() -> completed.size() == 1, 5000);
		// Gives a late completion of a, or a start of b, time to show up before the asserts that
		// neither happened.
		Thread.sleep(100);
		TestSupport.idleUntil(() -> true, 0);
		// The manager still takes work after stop: c runs and is cached as usual.
		assertEquals(List.of("a", "c"), started);
		assertEquals(List.of("c"), completed);
		assertEquals(Map.of(3, "C!"), manager.cache);
	}

	@Test
	public void aPreviewThatCannotBeDrawnLeavesNoFileOpen() throws Exception {
		// A PDF with no pages opens, but its first page cannot be drawn: every attempt fails.
		File pdf = folder.newFile("empty.pdf");
		new PDDocument().save(pdf);
		PDFPreviewDownloadTask task = new PDFPreviewDownloadTask(new BrowseData(pdf.getPath(), "Recent documents"), null, null);

		assertNull(task.makeTask(RuntimeEnvironment.getApplication()));
		// taskComplited gets the null result before the check that the file is closed.
		task.taskComplited(null);
		assertFalse(TestSupport.isOpen(pdf));
	}

	@Test
	public void fiveMissesEmptyTheCachesButLeaveShownBitmapsDrawable() {
		PDFPreviewTaskManager previews = new PDFPreviewTaskManager(RuntimeEnvironment.getApplication());
		PDFThumbnailTaskManager thumbnails = new PDFThumbnailTaskManager(RuntimeEnvironment.getApplication());
		Bitmap preview = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		Bitmap thumbnail = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		previews.putToCache(7, preview);
		thumbnails.putToCache(7, thumbnail);
		for (int i = 0; i < 4; i++) {
			previews.checkCache();
			thumbnails.checkCache();
		}
		// Four checkCache calls leave both entries in place.
		assertSame(preview, previews.getResult(7));
		assertSame(thumbnail, thumbnails.getResult(7));

		previews.checkCache();
		thumbnails.checkCache();
		assertNull(previews.getResult(7));
		assertNull(thumbnails.getResult(7));
		// Canvas throws on a recycled bitmap, so these draws pass only if eviction dropped the
		// entries without recycling them.
		Canvas canvas = new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		canvas.drawBitmap(preview, 0, 0, null);
		canvas.drawBitmap(thumbnail, 0, 0, null);
	}
}
