package ru.dordevia.lifetools.interfaces;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.dordevia.lifetools.adapter.MultiplyBaseDelegateAdapter;

/**
 * Makes the views of one item type for a MultiplyBaseDelegateAdapter.
 */
public interface DelegateAdapter<T> {

	View getView(Context context, int position, View convertView, ViewGroup parent);

	/**
	 * @return a view whose tag is its ViewHolder
	 */
	View getViewWithHolder(Context context, int position);

	MultiplyBaseDelegateAdapter.ViewHolder<T> getHolderInstance(View view);

}
