/*
 * Holds a pixel position (x, y) together with the grid cell (row, column) it falls in; equals
 * compares all four values, while the position checks compare only the cell.
 */
package ru.dordevia.pdfreader.data;

public class Coordinate {
	public int x;
	public int y;
	public int row;
	public int column;

	public Coordinate(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public Coordinate(int x, int y, int row, int column) {
		this.x = x;
		this.y = y;
		this.row = row;
		this.column = column;
	}
	@Override
	public String toString() {
		return x + ":" + y + " at " + row + "-" + column;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Coordinate) {
			Coordinate c = (Coordinate) o;
			result = this.x == c.x && this.y == c.y && this.row == c.row
					&& this.column == c.column;
		} else {
			result = super.equals(o);
		}
		return result;
	}
	/**
	 * Matches on grid cell alone, so two coordinates at different pixels in the same cell count as
	 * equal here.
	 */
	public boolean equalPosition(Coordinate o) {
		return this.row == o.row && this.column== o.column;
	}


	public boolean equalsPosition(int r, int c) {
		return this.row == r && this.column== c;
	}

	@Override
	public int hashCode() {
		return (this.x) ^ (this.y << 5) ^ (this.row << 10) ^ this.column ^ 0x0F;
	}
}
