/*
 * Schedules preview tasks and keeps their bitmaps in a static LRU map keyed by result ID, so every
 * instance of this manager shares it. getTask picks, from the last 21 queued tasks, the one whose
 * view sits highest on screen, then leftmost. checkTasksSize trims a queue of 50 or more to its
 * first 21 entries. putToCache resets the counter that checkCache raises.
 */
package ru.dordevia.pdfreader.tools;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

public class PDFPreviewTaskManager extends TaskManager<PDFPreviewDownloadTask, Bitmap, Context>{

	private static final int CACHE_CAPACITY = 50;
	/**
	 * With access order true, each get moves the entry to the end, and removeEldestEntry drops the
	 * least recently used entry once size passes 50.
	 */
	private static final HashMap<Integer, Bitmap> hardBitmapCache = new LinkedHashMap<Integer, Bitmap>(
			CACHE_CAPACITY, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
			if (size() > CACHE_CAPACITY) {
				return true;
			}
			return false;
		}
	};
	
	protected int notAddedToCacheCount = 0;

	public PDFPreviewTaskManager(Context context) {
		super(context);
	}

	@Override
	protected PDFPreviewDownloadTask getTask() {
		PDFPreviewDownloadTask tempTask = null;
		int nextTaskPosition = -1;
		int size = tasks.size();
		if(size > 0){
			int count = 0;
			tempTask = tasks.get(size-1);
			int minX, minY;
			int[] location = new int[2];
			tempTask.setLocation(location);
			minX = location[0];
			minY = location[1];
			nextTaskPosition = size - 1;
			for ( int i = size - 2; i >=0 && count < 20; --i, ++count ) {
				tempTask = tasks.get(i);
				int taskLocation[] = new int[2];
				tempTask.setLocation(taskLocation);
				// A y of 0 (view gone or at the top edge) never wins on y alone.
				if(taskLocation[1] < minY && taskLocation[1] != 0){
					minX = taskLocation[0];
					minY = taskLocation[1];
					nextTaskPosition = i;
				} else if (taskLocation[1] == minY && taskLocation[0] < minX) {
					minX = taskLocation[0];
					minY = taskLocation[1];
					nextTaskPosition = i;
				}
			}
		}
		if (nextTaskPosition >= 0) {
			tempTask = tasks.get(nextTaskPosition);
		}
		return tempTask;
	}

	@Override
	public void putToCache(Integer resultID, Bitmap bitmap) {
		if (bitmap != null) {
			synchronized (hardBitmapCache) {
				hardBitmapCache.put(resultID, bitmap);
				notAddedToCacheCount = 0;
			}
		}
	}

	@Override
	public void checkTasksSize() {
		// Keeps indices 0 to 20, 21 tasks, in list order; the rest are dropped without running.
		if (tasks.size() >= 50) {
			Stack<PDFPreviewDownloadTask> tmpTasks = new Stack<PDFPreviewDownloadTask>();
			tmpTasks.addAll(tasks);
			tasks.clear();
			for (int i = 0; i < tmpTasks.size() && i <= 20; i++) {
				tasks.add(tmpTasks.get(i));
			}
		}
	}

	@Override
	public Bitmap getResult(Integer resultID) {
		Bitmap b = null;
		synchronized (hardBitmapCache) {
			b = hardBitmapCache.get(resultID);
			if (b != null) {
				// Move the bitmap to the most recently used end of the linked hashmap
				hardBitmapCache.remove(resultID);
				hardBitmapCache.put(resultID, b);
			}
		}
		return b;
	}

	@Override
	protected void recycleResult(Bitmap result) {
		// Null results are skipped; recycle frees the pixel memory of a bitmap no longer used.
		if(result != null) {
			result.recycle();
		}
	}
	
	public void clearCache() {
		// The bitmaps are left to the garbage collector: views may still show them.
		hardBitmapCache.clear();
		System.gc();
	}

	@Override
	protected void checkCache() {
		// Five consecutive calls without a put empty the whole cache.
		notAddedToCacheCount++;
		if (notAddedToCacheCount >= 5) {
			clearCache();
		}
	}

}
