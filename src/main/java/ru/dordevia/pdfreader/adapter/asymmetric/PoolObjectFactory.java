/*
 * Creates a new View of type T whenever a pool needs one.
 */
package ru.dordevia.pdfreader.adapter.asymmetric;

import android.view.View;

public interface PoolObjectFactory <T extends View> {

  T createObject();

}
