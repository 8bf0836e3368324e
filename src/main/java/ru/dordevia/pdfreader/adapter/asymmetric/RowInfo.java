package ru.dordevia.pdfreader.adapter.asymmetric;

import java.util.List;

/**
 * One packed list row: its height in row units, its items and the area it has left.
 */
public class RowInfo<T> {

    private final int rowHeight;
    private final List<T> items;
    private final float spaceLeft;

    public RowInfo(int rowHeight, List<T> items, float spaceLeft) {
        this.rowHeight = rowHeight;
        this.items = items;
        this.spaceLeft = spaceLeft;
    }

    public int getRowHeight() {
        return rowHeight;
    }

    public List<T> getItems() {
        return items;
    }

    public float getSpaceLeft() {
        return spaceLeft;
    }
}
