/*
 * Builds a new IcsLinearLayout on each request, using the context given at construction, for the
 * adapter's column-layout pool.
 */
package ru.dordevia.pdfreader.adapter.asymmetric;

import android.content.Context;

public class LinearLayoutPoolObjectFactory
  implements PoolObjectFactory <IcsLinearLayout> {

  private final Context context;

  public LinearLayoutPoolObjectFactory (Context context) {
      this.context=context;
  }

  @Override
  public IcsLinearLayout createObject () {
    return new IcsLinearLayout(context, null);
  }

}
