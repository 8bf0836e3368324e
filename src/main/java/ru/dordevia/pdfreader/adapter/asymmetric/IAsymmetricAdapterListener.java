package ru.dordevia.pdfreader.adapter.asymmetric;

/**
 * calculationStart comes before packing. calculationFinished comes after it, also when no rows
 * exist.
 */
public interface IAsymmetricAdapterListener {

    void checkItemsCount ();
    void calculationStart ();
    void calculationFinished (boolean needsModify);
    void clearKeyBoard ();

}
