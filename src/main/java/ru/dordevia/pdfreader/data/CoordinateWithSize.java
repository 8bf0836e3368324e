package ru.dordevia.pdfreader.data;

/**
 * Extended for Coordinate class, hold data about item size in grid.
 * Intended for using with asymmetric multicolumn grid.
 *
 */
public class CoordinateWithSize extends Coordinate {
	public int columnSpan;// count of columns occupied by the item
	public int rowSpan;// count of rows occupied by the item

	public CoordinateWithSize(int x, int y) {
		super(x, y);
	}

	/**
	 * Copies position and cell from c; both spans start at zero.
	 */
	public CoordinateWithSize(Coordinate c) {
		super(c.x, c.y, c.row, c.column);
	}

	public CoordinateWithSize(int x, int y, int row, int column) {
		super(x, y, row, column);
	}

	public CoordinateWithSize(int x, int y, int row, int column, int rowSpan, int columnSpan) {
		super(x, y, row, column);
		this.rowSpan = rowSpan;
		this.columnSpan = columnSpan;
	}


	@Override
	public String toString() {
		return super.toString() + " (size: " + rowSpan + " * " + columnSpan + ")";
	}

	/**
	 * Spans are not part of the inherited hashCode, so objects equal here still hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// Spans are compared only when both sides carry them; against a plain Coordinate only
		// position and cell count.
		if (o instanceof CoordinateWithSize) {
			CoordinateWithSize c = (CoordinateWithSize) o;
			result = this.x == c.x && this.y == c.y && this.row == c.row &&
					this.column == c.column && this.rowSpan == c.rowSpan && this.columnSpan == c.columnSpan;
		} else if ((o instanceof Coordinate)) {
			Coordinate c = (Coordinate) o;
			result = this.x == c.x && this.y == c.y && this.row == c.row
					&& this.column == c.column;
		} else {
			result = super.equals(o);
		}
		return result;
	}
}
