package it.sephiroth.android.library.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * Stand-in for the HListView library's AdapterView, with only what the app uses: a view group
 * whose children come from an adapter, and the listener told of a tap on one of them.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(AdapterView<?> parent, View view, int position, long id);
	}

	private OnItemClickListener onItemClickListener;

	public AdapterView(Context context) {
		super(context);
	}

	public abstract void setAdapter(T adapter);

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	/** Tells the listener, if there is one, that the item view at position was tapped. */
	protected void performItemClick(View view, int position, long id) {
		// Only the listener is called here; Android's AdapterView also plays the click sound and
		// returns whether a listener ran.
		if (onItemClickListener != null) {
			onItemClickListener.onItemClick(this, view, position, id);
		}
	}
}
