package ru.dordevia.pdfreader.adapter.asymmetric;

/**
 * calculationStart comes before packing. calculationFinished comes only when rows exist.
 */
public interface IAsymmetricAdapterListener {

    void checkItemsCount ();
    void calculationStart ();
    void calculationFinished (boolean needsModify);
    void clearKeyBoard ();

}
