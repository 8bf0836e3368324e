/*
 * Represents a folder entry in the browser grid, reusing the file entry's fields and reporting the
 * folder type so folders and files can be told apart.
 */
package ru.dordevia.pdfreader.data;

import android.database.Cursor;

public class FolderData extends BrowseData {
	
	/**
	 * Both path and dir end up holding the folder name: the super call sets dir, then path is set
	 * here.
	 */
	public FolderData(String folderName, int rows, int columns) {
		super(null, folderName);
		path = folderName;
		setRowColumn(rows, columns);
	}
	/**
	 * The super call stores column 2 as path and 1 as dir, so both are assigned again below.
	 */
	public FolderData(Cursor cursor, int rows, int columns) {
		// Cursor column 1 is the path and 2 the directory.
		super(cursor.getString(2), cursor.getString(1));
		_id = cursor.getInt(0);
		path = cursor.getString(1);
		dir = cursor.getString(2);
		setRowColumn(rows, columns);
	}

	public FolderData(String path, int rows, int columns,
						boolean isDirectory) {
		super(path, rows, columns, isDirectory);
		this.path = path;
		setRowColumn(rows, columns) ;
	}
	@Override
	public boolean equals(Object o) {
		boolean result;
		if (o instanceof String) {
			System.out.println("String match: "+o);
			result = (this.path != null ? this.path.equals(o) : true);
			return result;
		}else
		if (o instanceof FolderData) {
			FolderData fd = (FolderData)o;
			
			result = (this.path != null ? this.path.equals(fd.path) : fd.path == null)
					&& (this.dir != null ? this.dir.equals(fd.dir) : fd.dir == null);
		} else {
			result = super.equals(o);
		}
		return result;
	}
	@Override
	public int getType() {
		return FOLDER_TYPE;
	}
	
}
