/*
 * Keeps a SQLite record of known PDF files, with each file's folder, last page and a recency
 * counter, plus stored page widths. It also builds the flat lists a browser shows, where a folder
 * header item comes before each group of files. One instance owns the SQLiteOpenHelper, and
 * getInstance(Context) must run once before the no-argument getInstance. The State column orders
 * recency: changeState and checkFileAndAddIfNotExist set it one above the current maximum, while
 * addFile(BrowseData) stores 0. Only rows with State above 0 enter the recent section that
 * getAllFiles places before the folder groups.
 */
package ru.dordevia.pdfreader.tools;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.Tools;
import ru.dordevia.pdfreader.data.BrowseData;
import ru.dordevia.pdfreader.data.FolderData;

public class DatabaseManager {

	private DBHelper mDatabaseHelper;
	private static DatabaseManager instance = null;

	private static final String DB_NAME = "PDF2.db";	// имя базы данных
	private static final int DB_VERSION = 1; 			// версия базы данных

	private static final String TABLE_BOOK = "BOOK";
	private static final String TABLE_WIDTH_PAGES = "WIDTHS";

	private static final String COLUMN_PATH = "Path";
	private static final String COLUMN_DIR = "Dir";
	private static final String COLUMN_PAGE = "Page";
	private static final String COLUMN_STATE = "State";
	
	private static final String COLUMN_ID = "_id";
	private static final String COLUMN_WIDTH = "Width";
	private static final String COLUMN_BOOK_ID = "book_id";

	private static final String DB_GET_ALL_FILES_FROM_DIR = "SELECT * FROM " + TABLE_BOOK + " WHERE " + COLUMN_DIR + " = ? ORDER BY "
			+ COLUMN_PATH;

	/**
	 * Sorts by State ascending, so searchRus walks files from the least to the most recently
	 * marked, and a folder's files can be split by other folders.
	 */
	private static final String DB_GET_ALL_FILES_ = "SELECT * FROM " + TABLE_BOOK + " ORDER BY " + COLUMN_STATE;

	private static final String DB_GET_ALL_WIDTHS = "SELECT * FROM " + TABLE_WIDTH_PAGES + " WHERE " + COLUMN_BOOK_ID + " = ?";

	private static final String DB_FILE_IF_EXISTS = "SELECT * FROM " + TABLE_BOOK + " WHERE " + COLUMN_PATH + " = ? ";
	private static final String DB_GET_ALL_DIRS = "SELECT " + COLUMN_DIR + " FROM " + TABLE_BOOK + " GROUP BY "
			+ COLUMN_DIR + " ORDER BY " + COLUMN_DIR;
	private static final String DB_GET_STATE_MAX = "SELECT max(" + COLUMN_STATE + ") FROM " + TABLE_BOOK;

	/**
	 * SUBSTR cuts out the file name between the folder and the last four characters. Dir "/a/b"
	 * (length 4) and Path "/a/b/book.pdf" (length 13) give start 6 and length 13 - 4 - 5 = 4, so
	 * "book" is matched. The argument is wrapped in % on both sides, so it may match anywhere in
	 * the name.
	 */
	private static final String DB_GET_FILES_SEARCH = "SELECT * FROM " + TABLE_BOOK + " WHERE SUBSTR (" + COLUMN_PATH 
			+ ", LENGTH ("	+ COLUMN_DIR + ") + 2, LENGTH ("+ COLUMN_PATH +") - LENGTH (" + COLUMN_DIR + ") - 5 ) LIKE '%' || ? || '%' ORDER BY "
			+ COLUMN_DIR + " , " + COLUMN_PATH ;
	
	private static final String  DB_GET_FILES_DIRS_SEARCH ="SELECT " + COLUMN_DIR + " FROM " + TABLE_BOOK+
			" WHERE SUBSTR (" + COLUMN_PATH + ", LENGTH (" + COLUMN_DIR 
			+ ") + 2, LENGTH (" + COLUMN_PATH +") - LENGTH (" + COLUMN_DIR + ") - 5 ) LIKE '%' || ? || '%'"
			+ " GROUP BY " + COLUMN_DIR;
	
	private static final String DB_GET_FILES_SEARCH_FOR_DIR = "SELECT * FROM " + TABLE_BOOK
			+ " WHERE SUBSTR (" + COLUMN_PATH + ", LENGTH (" + COLUMN_DIR 
			+ ") + 2, LENGTH (" + COLUMN_PATH +") - LENGTH (" + COLUMN_DIR + ") - 5 ) LIKE '%' || ? || '%'"
			+ " AND " +COLUMN_DIR+" = ?" ; 
		
	/**
	 * Only rows with State above 0 count as recent. The newest come first, and at most ten rows
	 * return, which caps what getRecentDoc can show.
	 */
	private static final String DB_GET_RECENT = "SELECT * FROM " + TABLE_BOOK + " WHERE "+ COLUMN_STATE+" > 0" +" ORDER BY + "+ COLUMN_STATE + " DESC LIMIT 10";
	
	private static final String DB_CREATE_BOOK = "CREATE TABLE " + TABLE_BOOK + " (" +
		    COLUMN_ID + " INTEGER PRIMARY KEY, " +
		    COLUMN_PATH + " TEXT, " +
		    COLUMN_DIR + " TEXT, " +
		    COLUMN_PAGE + " INTEGER, " +
		    COLUMN_STATE + " INTEGER);";
	
	/**
	 * Each row holds one page's width for the BOOK row whose _id is in book_id.
	 */
	private static final String DB_CREATE_WIDTH_PAGES = "CREATE TABLE " + TABLE_WIDTH_PAGES + " (" + COLUMN_ID
			+ " INTEGER PRIMARY KEY, " + COLUMN_PAGE + " INTEGER, " + COLUMN_WIDTH + " INTEGER, " + COLUMN_BOOK_ID
			+ " INTEGER REFERENCES " + TABLE_BOOK + "(" + COLUMN_ID + "));";
	
	
	private DatabaseManager(Context c) {
		mDatabaseHelper = new DBHelper(c, c.getDatabasePath(DB_NAME).getPath(), null, DB_VERSION);
	}

	/**
	 * Creates the instance on the first call only; later calls return it and ignore their Context.
	 */
	public static synchronized DatabaseManager getInstance(Context c) {
		if (instance == null) {
			instance = new DatabaseManager(c);
		}
		return instance;
	}

	/**
	 * Throws IllegalStateException until getInstance(Context) has created the instance.
	 */
	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName() + " is not initialized" + ", call initializeInstance(..) method first.");
		}
		return instance;
	}

	/**
	 * Stores page 0 and the given State unchanged, returning the id from SQLiteDatabase.insert,
	 * which is -1 when the insert fails.
	 */
	private long addFile(final String path, final String dir, final int state) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_PATH, path);
		cv.put(COLUMN_DIR, dir);
		cv.put(COLUMN_PAGE, 0);
		cv.put(COLUMN_STATE, state);
		return mDatabaseHelper.getWritableDatabase().insert(TABLE_BOOK, null, cv);
	}

	/**
	 * Writes state + 1, so callers pass the current maximum and the row becomes the newest: a
	 * maximum of 7 gives State 8.
	 */
	private void changeState(final long id, final int state) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_STATE, state + 1);
		mDatabaseHelper.getWritableDatabase().update(TABLE_BOOK, cv, COLUMN_ID + " = ?", new String[] { String.valueOf(id) });
	}

	public void changeState(final BrowseData f) {
		changeState(f.getId(), getMaxState());
	}

	/**
	 * Marks the file at path f as most recent; nothing changes if the path isn't stored.
	 */
	public void changeState(final String f) {
		changeState(f, getMaxState());
	}

	/**
	 * Also writes state + 1, matching the id-based overload.
	 */
	public void changeState(final String f, final int state) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_STATE, state + 1);
		mDatabaseHelper.getWritableDatabase().update(TABLE_BOOK, cv, COLUMN_PATH + " = ?", new String[] { f });
	}
	
	/**
	 * A path whose file no longer exists loses its row instead of getting a page.
	 */
	public void changePage(final String path, final int page) {
		File file = new File(path);
		if (!file.exists()) {
			deleteFile(path);
		} else {
			ContentValues cv = new ContentValues();
			cv.put(COLUMN_PAGE, page);
			mDatabaseHelper.getWritableDatabase().update(TABLE_BOOK, cv, COLUMN_PATH + " = ?", new String[] { path });
		}
	}

	/**
	 * Returns the saved page of the first matching row, or 0 when the path isn't stored.
	 */
	public int getPage(final String path) {

		SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
		Cursor c = db.query(TABLE_BOOK, new String[] { COLUMN_PAGE }, COLUMN_PATH + " = ?", new String[] { path }, null,
				null, null);
		int result = 0;
		if (c.moveToNext()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	/**
	 * Returns the _id of the stored row, which is column 0 because _id is the first column of
	 * BOOK. Otherwise it inserts the path with its parent folder and returns the new id. The new
	 * row gets State max + 1 directly, since addFile doesn't add one, so it becomes the newest
	 * recent entry.
	 */
	public long checkFileAndAddIfNotExist(String path) {
		long bookId = 0;
		Cursor cursor = mDatabaseHelper.getReadableDatabase().rawQuery(DB_FILE_IF_EXISTS, new String[] { path });
		if(cursor != null){
			if(cursor.moveToNext()){
				bookId = cursor.getInt(0);
				cursor.close();
			} else {
				cursor.close();
				String dirPath = new File(path).getParent();
				bookId = addFile(path, dirPath, getMaxState() + 1);
			}
		}
		return bookId;
	}
	
	/**
	 * Rows added here have State 0, so they stay out of the recent section until changeState marks
	 * them.
	 */
	public long addFile(final BrowseData file) {
		return addFile(file.getPath(), file.getDir(), 0);
	}
	
	public long addWidth(final int page, final int width, final long bookId) {
		ContentValues cv = new ContentValues();
		cv.put(COLUMN_PAGE, page);
		cv.put(COLUMN_WIDTH, width);
		cv.put(COLUMN_BOOK_ID, bookId);
		return mDatabaseHelper.getWritableDatabase().insert(TABLE_WIDTH_PAGES, null, cv);
	}
	
	/**
	 * Returns only the Width values for the book, not their page numbers. The query has no ORDER
	 * BY, so the list follows whatever order SQLite yields.
	 */
	public ArrayList<Integer> getAllPageWidths(final long bookId){
		ArrayList<Integer> listWidths = new ArrayList<Integer>();
		Cursor cursor = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_ALL_WIDTHS, new String[] { String.valueOf(bookId) });
		while(cursor.moveToNext()){
			listWidths.add(cursor.getInt(cursor.getColumnIndex(COLUMN_WIDTH)));
		}
		cursor.close();
		return listWidths;
	}

	private void deleteFile(final long bookId) {
		mDatabaseHelper.getWritableDatabase().delete(TABLE_BOOK, "_id = " + bookId, null);
	}

	public void deleteFile(final String path) {
		mDatabaseHelper.getWritableDatabase().delete(TABLE_BOOK, COLUMN_PATH + " = ?", new String[] { path });
	}

	public void deleteFile(final BrowseData file) {
		deleteFile(file.getId());
	}

	/**
	 * Returns every BOOK row in ascending State order, built with zero sizes. The list stays null
	 * only when no cursor comes back.
	 */
	public List<BrowseData> getFiles() {
		List<BrowseData> files = null;
		Cursor c = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_ALL_FILES_, null);
		if (c != null) {
			files = new ArrayList<BrowseData>();
			while (c.moveToNext()) {
				BrowseData file = new BrowseData(c, 0, 0);
				files.add(file);
			}
			c.close();
		}
		return files;
	}

	/**
	 * Creates both tables the first time the database file is opened.
	 */
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DB_CREATE_BOOK);
			db.execSQL(DB_CREATE_WIDTH_PAGES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Runs in two passes. It first collects the folders holding at least one matching name, then
	 * queries each folder's matching files. A folder header is added only when that folder's
	 * second query returns a row.
	 */
	public ArrayList<BrowseData> searchOldVersion(String searchString) {
		ArrayList<BrowseData> searchedData = new ArrayList<BrowseData>(); 
		Cursor cursor = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_FILES_DIRS_SEARCH, new String[] {searchString});
		List<String> dirsForFiles = new ArrayList<String>();
		if(cursor != null){
			while(cursor.moveToNext()){
				dirsForFiles.add(cursor.getString(0));
			}
			cursor.close();
		}
		for(String tDir : dirsForFiles){
			cursor = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_FILES_SEARCH_FOR_DIR, new String[] {searchString, tDir});
			if(cursor != null){
				FolderData dirNamedBD = new FolderData(tDir, Tools.dirHight, Tools.columns, true);
				boolean addedDir = false ;
				while(cursor.moveToNext()) {
					BrowseData file = new BrowseData(cursor, 0, 0);
					if(!addedDir){
						searchedData.add(dirNamedBD);
						addedDir = true;
					}
					searchedData.add(file);
				}
				cursor.close();
			}
		}
		return searchedData;
	}

	
	
	/**
	 * One query sorted by Dir, then Path, keeps each folder's matches adjacent. A header is
	 * therefore added whenever the folder differs from the previous row's, and starting from ""
	 * gives the first row its header.
	 */
	public  ArrayList<BrowseData> search(String searchString){
		ArrayList<BrowseData> searchedData = new ArrayList<BrowseData>();
		Cursor cursor = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_FILES_SEARCH, new String[] {searchString});
		String curentDir ="";
		if (cursor != null) {
			while (cursor.moveToNext()) {
				BrowseData file = new BrowseData(cursor, 0, 0);
				String dir = file.getDir();
				if (!dir.equals(curentDir)) {
					FolderData dirNamedBD = new FolderData(dir, Tools.dirHight, Tools.columns, true);
					searchedData.add(dirNamedBD);
					curentDir = dir;
					}
				searchedData.add(file);
				}
			cursor.close();
			}
		return searchedData;
	}

	
	
/**
 * Matches in Java rather than with LIKE. The name is cut out as in the SQL queries: Path
 * "/a/b/book.pdf" with Dir "/a/b" gives substring(5, 9), which is "book". Both sides are
 * lowercased, with underscores read as spaces. String.toLowerCase also folds non-ASCII letters
 * such as Cyrillic, while SQLite's built-in LIKE ignores case only for ASCII.
 */
public  ArrayList<BrowseData> searchRus(String searchStringRus){
		
		ArrayList<BrowseData> searchedData = new ArrayList<BrowseData>();
		Cursor c = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_ALL_FILES_, null);
		String curentDir ="";
		if (c != null) {
			while (c.moveToNext()) {
				// Columns 1 and 2 are Path and Dir, following the order in DB_CREATE_BOOK.
				String filePath = c.getString(1);
				String fileDir = c.getString(2);
				String fileName = filePath.substring(fileDir.length() + 1, filePath.length() - 4);
				if (fileName.toLowerCase().replace("_", " ").contains(searchStringRus.toLowerCase().replace("_", " "))) {
					BrowseData file = new BrowseData(c, 0, 0);
					String dir = file.getDir();
					int index = -1;
					// Because rows come in State order, a folder can reappear after another
					// folder's files. In that case the file goes right after the header already in
					// the list, found by comparing each item's path with dir, instead of at the
					// end.
					if (!dir.equals(curentDir)) {
						FolderData dirNamedBD = new FolderData(dir, Tools.dirHight, Tools.columns, true);
						if (searchedData.contains(dirNamedBD)) {
							for (BrowseData data : searchedData) {
								if (data.getPath().equals(dir)) {
									index = searchedData.indexOf(data);
									break;
								}
							}
						} else {
							searchedData.add(dirNamedBD);
							// curentDir changes only when a new header is appended. Each file in a
							// run from a reappearing folder is therefore inserted at the same spot
							// just after its header, so that run ends up in reverse order.
							curentDir = dir;
						}
					}
					if(index != -1){
						searchedData.add(index + 1, file);
					}else{
						searchedData.add(file);
					}

				}
			}
			c.close();
		}

		return searchedData;
	
	}
		

/**
 * Lists folders in name order, each with its files by path, and deletes the row of any file
 * missing from disk. A folder's header is added only before its first existing file, so a folder
 * whose files have all vanished drops out of the list.
 */
private List<BrowseData> getFilesWithDirAndCheck() {
	List<BrowseData> files = new ArrayList<BrowseData>();
	Cursor cDir = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_ALL_DIRS,	null);
	List<String> dirs = new ArrayList<String>();
	if (cDir != null) {
		while (cDir.moveToNext()) {
			if (!cDir.isAfterLast())
				dirs.add(cDir.getString(0));
		}
		cDir.close();
	}
	
	for (String dir : dirs) {
		Cursor c = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_ALL_FILES_FROM_DIR, new String[] { dir });
		if (c != null) {
			FolderData dirNamedBD = new FolderData(dir, Tools.dirHight, Tools.columns, true);
			boolean addedDir = false;
			while (c.moveToNext()) {
				BrowseData file = new BrowseData(c, 0, 0);
				File f = new File(file.getPath());
				if (!f.exists()) {
					deleteFile(file);
					continue;
				} else {
					if (!addedDir) {
						files.add(dirNamedBD);
						addedDir = true;
					}
					files.add(file);
				}
			}
		}
		c.close();
	}
	return files;
}

/**
 * Uses the same grouping as getFilesWithDirAndCheck, but does not check whether the files exist on
 * disk.
 */
private List<BrowseData> getFilesWithDirNoCheck() {
	List<BrowseData> files = new ArrayList<BrowseData>();
	Cursor cDir = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_ALL_DIRS, null);
	List<String> dirs = new ArrayList<String>();
	if(cDir != null) {
		while(cDir.moveToNext()){
			dirs.add(cDir.getString(0));
		}
		cDir.close();
	}

	for (String dir : dirs) {
		Cursor c = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_ALL_FILES_FROM_DIR, new String[] { dir });
		if (c != null) {
			FolderData dirNamedBD = new FolderData(dir, Tools.dirHight, Tools.columns, true);
			boolean addedDir = false;
			while (c.moveToNext()) {
				BrowseData file = new BrowseData(c, 0, 0);
				if (!addedDir) {
					files.add(dirNamedBD);
					addedDir = true;
				}
				files.add(file);
			}
			c.close();
		}
	}
	return files;
}

	/**
	 * Orientation 1 takes the portrait layout, and any other value takes the landscape one. The
	 * counter itemCount includes the header, so both layouts stop at nine documents below it.
	 */
	public List<BrowseData> getRecentDoc(final int orientation) { 
	 List<BrowseData> recentDoc = new  ArrayList<BrowseData>(); 
	 int itemCount = 0; 
	 Cursor c = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_RECENT, null); 
	 if (c != null) { 
	 // With no recent rows, the result stays empty, with no header.
	 int countRecent = c.getCount(); 
	 if(countRecent != 0){ 
	  FolderData dirNamedBD = new FolderData(Constants.RECENT, Tools.dirHight, Tools.columns, true); 
	  recentDoc.add(dirNamedBD); 
	  itemCount+=1; 
	  // Portrait big items are sized fileColumns, doubled when portColumsCount is at least 2:
	  // fileColumns 3 with portColumsCount 2 gives 6.
	  if(orientation==Configuration.ORIENTATION_PORTRAIT){ 
	 if(countRecent <= 2){ 
	   if(c.moveToNext()){ 
	    BrowseData file = new BrowseData(c, Tools.fileColumns*(Tools.portColumsCount >=2? 2 : 1 ), Tools.fileColumns*(Tools.portColumsCount >=2? 2 : 1 )); 
	    file.setDir(Constants.RECENT); 
	    recentDoc.add(file); 
	    itemCount+=1; 
	     if(countRecent == 2){ 
	      if(c.moveToNext()){ 
	       BrowseData secondFile = new BrowseData(c, Tools.fileColumns*(Tools.portColumsCount >=2? 2 : 1), Tools.fileColumns*(Tools.portColumsCount >=2? 2 : 1 )); 
	       secondFile.setDir(Constants.RECENT); 
	       itemCount+=1;  
	       recentDoc.add(secondFile); 
	      } 
	     } 
	  } 
	 }else if(countRecent > 2){  
	  if(c.moveToNext()){ 
	   BrowseData file = new BrowseData(c, Tools.fileColumns*(Tools.portColumsCount >=2? 2 : 1 ), Tools.fileColumns*(Tools.portColumsCount >=2? 2 : 1 )); 
	   file.setDir(Constants.RECENT); 
	   itemCount+=1; 
	   recentDoc.add(file); 
	         }   
	     // the second big item is placed after the small ones that follow it
	     c.moveToNext(); 
	     // countRecent above 2 guarantees that the unchecked move before this lands on the second
	     // row.
	     BrowseData secondBigFile = new BrowseData(c, Tools.fileColumns*(Tools.portColumsCount >=2? 2 : 1 ), Tools.fileColumns*(Tools.portColumsCount >=2? 2 : 1 )); 
	     secondBigFile.setDir(Constants.RECENT); 
	     itemCount+=1;  
	     if(c.moveToNext()){ 
	      BrowseData smallFile = new BrowseData(c, 0, 0); 
	      smallFile.setDir(Constants.RECENT); 
	      itemCount+=1;  
	      recentDoc.add(smallFile);  
	     } 
	     if(countRecent >= 4){ 
	         if(c.moveToNext()){ 
	          BrowseData smallFile = new BrowseData(c, 0, 0); 
	          smallFile.setDir(Constants.RECENT); 
	          itemCount+=1;  
	          recentDoc.add(smallFile);}  
	        } 
	     // For five recent rows, portrait yields header, big, small, small, big, small.
	     recentDoc.add(secondBigFile); 
	     // Here itemCount is already 5 (header plus four files), so at most five more small items
	     // follow.
	     if(countRecent > 4){ 
	         while(c.moveToNext()){ 
	           if(itemCount <=9){ 
	            BrowseData smallFile = new BrowseData(c, 0, 0); 
	            smallFile.setDir(Constants.RECENT); 
	            recentDoc.add(smallFile);  
	          itemCount+=1; 
	           }else break; 
	      }  
	     } 
	  } 
	  }else{// landscape
	   // This branch sizes one or two items by portColumsCount: above 2 each gets half of columns,
	   // otherwise all of it.
	   if(countRecent <= 2){ 
	   if(c.moveToNext()){ 
	    BrowseData file = new BrowseData(c, Tools.portColumsCount >2? Tools.columns/2 : Tools.columns, Tools.portColumsCount>2? Tools.columns/2 : Tools.columns); 
	    file.setDir(Constants.RECENT); 
	    recentDoc.add(file); 
	    itemCount+=1; 
	     if(countRecent == 2){ 
	      if(c.moveToNext()){ 
	       BrowseData secondFile = new BrowseData(c, Tools.portColumsCount >2? Tools.columns/2 : Tools.columns, Tools.portColumsCount>2? Tools.columns/2 : Tools.columns); 
	       secondFile.setDir(Constants.RECENT); 
	       itemCount+=1; 
	       recentDoc.add(secondFile); 
	      } 
	     } 
	  } 
	   } else if(countRecent > 2){ 
	    // The first three items are sized from columns: a third of it when landColumsCount exceeds
	    // 5, else the whole width. The loop stops once itemCount reaches 4, which is the header plus
	    // three files.
	    while(c.moveToNext()){ 
	    BrowseData file = new BrowseData(c, Tools.landColumsCount > 5? Tools.columns/3 : Tools.columns, Tools.landColumsCount > 5? Tools.columns/3 : Tools.columns);
	    file.setDir(Constants.RECENT); 
	    recentDoc.add(file); 
	    itemCount+=1; 
	    if(itemCount >=4){ 
	      break; 
	     }   
	   } 
	    // The item is added before itemCount is checked, so the loop stops right after itemCount
	    // passes 9.
	    while(c.moveToNext()){ 
	    BrowseData smallFile = new BrowseData(c, 0, 0); 
	    smallFile.setDir(Constants.RECENT); 
	    recentDoc.add(smallFile);  
	          itemCount+=1; 
	    if(itemCount <=9){ 
	        }else{ 
	   break; 
	   }  
	    } 
	    } 
	  } 
	 } 
	 // The cursor is closed only when one was returned.
	 c.close();
	 } 
	 return recentDoc; 
	} 
	

	/**
	 * The recent section goes in front only when the folder list added something, because addAll
	 * reports whether the list changed. An empty folder list therefore also means no recent
	 * section.
	 */
	public List<BrowseData> getAllFiles(int orient, boolean check) {
		List<BrowseData> filesFromDB = new ArrayList<BrowseData>();
		if(check) {
			if (filesFromDB.addAll(getFilesWithDirAndCheck())) {
				filesFromDB.addAll(0, getRecentDoc(orient));	
			}
		} else {
			if(filesFromDB.addAll(getFilesWithDirNoCheck())) {
				filesFromDB.addAll(0, getRecentDoc(orient));	
			}
		}
		
		return filesFromDB;
	}

	/**
	 * Returns the largest State, with the result starting at 0. The recency updates add one to
	 * this value.
	 */
	private int getMaxState() {
		Cursor c = mDatabaseHelper.getReadableDatabase().rawQuery(DB_GET_STATE_MAX, null);
		int result = 0;
		while (c.moveToNext()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}


}
