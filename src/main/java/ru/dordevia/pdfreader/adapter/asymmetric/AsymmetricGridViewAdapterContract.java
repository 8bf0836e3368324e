/*
 * Mode constants that select how packed rows are merged, plus the calls packing needs.
 */
package ru.dordevia.pdfreader.adapter.asymmetric;

public interface AsymmetricGridViewAdapterContract {

    int MODE_CREATE = 0;
    int MODE_REMOVE_ITEMS = 1;
    int MODE_ADD_ITEMS = 2;
    int MODE_SEARCH = 3;
    int NO_MODE = -1;

    void recalculateItemsPerRow(int modifyMode);

    int getItemsSize();

}
