package ru.dordevia.pdfreader.data;

import android.database.Cursor;
import android.os.Parcel;

import ru.dordevia.lifetools.interfaces.IBaseData;
import ru.dordevia.pdfreader.Constants;
import ru.dordevia.pdfreader.Tools;

/**
 * File or folder entry for the browser grid; its spans drive the asymmetric grid layout.
 */
public class BrowseData implements AsymmetricItem, IBaseData, Constants {
	
	private boolean isChecked = false; // action mode flag
	private boolean isDir = false; // directory flag
	private boolean isVisible=true; // visibility flag
	protected long _id; // database's row id
	protected String path; // real path
	protected String dir; // directory
	protected int column;
	protected int row;

	/**
	 * Class constructor for File Browser Activity
	 * @param cursor from Cursor with Database raws
	 */
	public BrowseData(Cursor cursor, int rows, int columns) {
		// Cursor columns are read by position: 0 is the row id, 1 the path, 2 the directory.
		_id = cursor.getInt(0);
		path = cursor.getString(1);
		dir = cursor.getString(2);
		setRowColumn(rows, columns) ;
	}
	
	/**
	 * Class constructor
	 * @param pathToFile full file name with extension
	 */
	public BrowseData(String pathToFile,int rows, int columns) {
		path=pathToFile;
		setRowColumn(rows, columns);
	}

	public BrowseData(String pathToFile ,int rows, int columns, boolean isDirectory) {
		path=pathToFile;
		setRowColumn(rows, columns);
		isDir=isDirectory;
	}
	/**
	 * Constructor for custom directories
	 */
	public BrowseData(String pathToFile, String fileName){
		// Zero spans select the fallback in setRowColumn.
		this(pathToFile, 0, 0);
		dir=fileName;
	}
	
	/**
	 * A zero value falls back to the configured file column count.
	 */
	protected void setRowColumn(int rows, int columns) {
		// Only exactly zero triggers the fallback; any other value, negative included, is stored
		// as given.
		if(rows == 0){
			// The row span also takes the column count, so if fileColumns were 3, a zero-sized
			// item would span 3 by 3.
			this.row = Tools.fileColumns;
		}else{
			this.row=rows;
		}
		if(columns == 0){
			this.column = Tools.fileColumns;
		}else{
			this.column=columns;
		}
	}
	// Getters and setters
	public boolean isChecked() {
		return isChecked;
	}
	
	public void setChecked(boolean isChecked) {
		this.isChecked = isChecked;
	}
	
	public long getId() {
		return this._id;
	}
	public void setId(long id) {
		this._id = id;
	}
	public String getPath() {
		return path;
	}

	@Override
	public boolean equals(Object o) {
		boolean result;
		if (o instanceof String) {
			System.out.println("String match: "+o);
			result = (this.path != null ? this.path.equals(o) : true);
			return result;
		}else
		if (o instanceof BrowseData) {
			// A null path or dir matches only a null one, so equal entries have equal hash codes.
			BrowseData bd = (BrowseData) o;
			result = (this.path != null ? this.path.equals(bd.path) : bd.path == null)
					&& (this.dir != null ? this.dir.equals(bd.dir) : bd.dir == null);
		} else {
			result = super.equals(o);
		}
		return result;
	}
	

	@Override
	public int hashCode() {
		// Path must be non-null here; dir adds to the hash only when set.
		if(dir==null){
			return path.hashCode();
		}else{
			return path.hashCode()+dir.hashCode();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
	}


	@Override
	public int getColumnSpan() {
		return column;
	}

	@Override
	public int getRowSpan() {
		return row;
	}

	public void setRow(int row) {
		this.row=row;		
	}
	
	public void setColumn(int column) {
		this.column=column;		
	}

	public String getDir() {
		return dir;
	}

	public void setDir(String dir) {
		this.dir = dir;
	}

	/**
	 * @return the isDir
	 */
	public boolean isDir() {
		return isDir;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}
	/**
	 * Type 0 marks a file entry; FolderData returns 1.
	 */
	@Override
	public int getType() {
		return FILE_TYPE;
	}

	@Override
	public String toString() {
		return path;
	}
}
