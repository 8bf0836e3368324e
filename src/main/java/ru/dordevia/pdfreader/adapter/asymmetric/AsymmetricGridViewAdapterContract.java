package ru.dordevia.pdfreader.adapter.asymmetric;

/**
 * The mode values are matched as literals 0 to 3 in the adapter, so keep them fixed.
 */
public interface AsymmetricGridViewAdapterContract {

    int MODE_CREATE = 0;
    int MODE_REMOVE_ITEMS = 1;
    int MODE_ADD_ITEMS = 2;
    int MODE_SEARCH = 3;
    int NO_MODE = -1;

    void recalculateItemsPerRow(int modifyMode);

    int getItemsSize();

}
