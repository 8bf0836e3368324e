package ru.dordevia.lifetools.interfaces;

import android.os.Parcelable;

/**
 * An item of a MultiplyBaseDelegateAdapter; getType picks the DelegateAdapter that makes its view.
 */
public interface IBaseData extends Parcelable {

	int getType();

}
