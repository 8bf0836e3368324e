/*
 * Turns a FileObserver-style mask into WatchService event kinds and reports changes anywhere under
 * one root folder. startWatching registers the existing tree first. It then starts a daemon thread
 * that takes keys, turns each event into a FileObserver constant with a full path, and registers
 * folders as they appear. stopWatching closes the service, which ends that thread. The two methods
 * share the watchService field under the object's lock.
 */
package ru.dordevia.pdfreader.tools;

import android.os.FileObserver;
import android.util.Log;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

/**
 * Watches a folder and every folder below it, folders created later included, and calls onEvent
 * with the FileObserver event (CREATE, DELETE or MODIFY of the mask) and the full path of the
 * entry. One WatchService serves the whole tree, so it takes a single inotify instance however
 * many folders there are.
 */
public abstract class RecursiveFileObserver {

	private static final String TAG = "RecursiveFileObserver";

	private final String path;
	/**
	 * Filled once in the constructor. A mask with none of the CREATE, DELETE or MODIFY bits leaves
	 * it empty, and any other mask bits are ignored.
	 */
	private final List<WatchEvent.Kind<Path>> kinds = new ArrayList<>();
	private WatchService watchService;

	public RecursiveFileObserver(String path, int mask) {
		this.path = path;
		if ((mask & FileObserver.CREATE) != 0)
			kinds.add(StandardWatchEventKinds.ENTRY_CREATE);
		if ((mask & FileObserver.DELETE) != 0)
			kinds.add(StandardWatchEventKinds.ENTRY_DELETE);
		if ((mask & FileObserver.MODIFY) != 0)
			kinds.add(StandardWatchEventKinds.ENTRY_MODIFY);
	}

	/**
	 * Called on the observer's own thread.
	 */
	public abstract void onEvent(int event, String path);

	public synchronized void startWatching() {
		if (watchService != null)
			return;
		try {
			watchService = FileSystems.getDefault().newWatchService();
		} catch (IOException e) {
			Log.w(TAG, e);
			return;
		}
		// The thread keeps its own reference. After stopWatching nulls the field and a later start
		// makes a new service, the old thread still ends on its own closed service.
		final WatchService service = watchService;
		// Registration happens before startWatching returns, so changes made right after the call
		// are already queued.
		watchTree(service, Paths.get(path));
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						WatchKey key = service.take();
						Path dir = (Path) key.watchable();
						for (WatchEvent<?> event : key.pollEvents()) {
							// Lost events are dropped with no callback, so an overflowing queue
							// means missed changes.
							if (event.kind() == StandardWatchEventKinds.OVERFLOW)
								continue;
							Path entry = dir.resolve((Path) event.context());
							int fileEvent;
							if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
								fileEvent = FileObserver.CREATE;
								// A new folder is walked and registered together with its
								// subfolders. Entries already inside it before registration
								// produce no events.
								if (Files.isDirectory(entry, LinkOption.NOFOLLOW_LINKS))
									watchTree(service, entry);
							} else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
								fileEvent = FileObserver.DELETE;
							} else {
								fileEvent = FileObserver.MODIFY;
							}
							onEvent(fileEvent, entry.toString());
						}
						// Without reset the key is never queued again and that folder goes silent.
						// The result of reset for a deleted folder is not checked.
						key.reset();
					}
				} catch (InterruptedException | ClosedWatchServiceException e) {
					// stopWatching closed the service
				}
			}
		}, TAG);
		// Daemon, so a watcher left running does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void stopWatching() {
		if (watchService == null)
			return;
		try {
			watchService.close();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
		watchService = null;
	}

	/**
	 * Registers dir and the folders below it; symbolic links are not followed, and folders that
	 * cannot be read are skipped.
	 */
	private void watchTree(final WatchService service, Path dir) {
		@SuppressWarnings("unchecked")
		final WatchEvent.Kind<Path>[] events = kinds.toArray(new WatchEvent.Kind[0]);
		try {
			Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult preVisitDirectory(Path folder, BasicFileAttributes attrs) {
					try {
						// If registration fails, this folder and everything below it stay
						// unwatched.
						folder.register(service, events);
					} catch (IOException e) {
						return FileVisitResult.SKIP_SUBTREE;
					}
					return FileVisitResult.CONTINUE;
				}

				@Override
				public FileVisitResult visitFileFailed(Path file, IOException e) {
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException | ClosedWatchServiceException e) {
			Log.w(TAG, e);
		}
	}
}
