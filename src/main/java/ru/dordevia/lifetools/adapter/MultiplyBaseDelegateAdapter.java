package ru.dordevia.lifetools.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.dordevia.lifetools.interfaces.DelegateAdapter;
import ru.dordevia.lifetools.interfaces.IBaseData;

/**
 * Adapter over a list of items of several types. The view of an item comes from the
 * DelegateAdapter registered under the item's getType(), and carries a ViewHolder as its tag.
 */
public abstract class MultiplyBaseDelegateAdapter<T extends IBaseData> extends BaseAdapter {

	protected Context context;
	protected List<T> items;
	protected SparseArray<DelegateAdapter> delegateAdapterSparseArray;

	public MultiplyBaseDelegateAdapter(Context context, SparseArray<DelegateAdapter> delegateAdapterSparseArray) {
		this.context = context;
		this.delegateAdapterSparseArray = delegateAdapterSparseArray;
		this.items = new ArrayList<T>();
	}

	public List<T> getItems() {
		return items;
	}

	public void setItems(List<T> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	/**
	 * Reuses convertView when given, else asks the item type's DelegateAdapter for a view with a
	 * holder, and binds the holder to the item and its position.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		T item = getItem(position);
		View view = convertView;
		if (view == null)
			view = delegateAdapterSparseArray.get(item.getType()).getViewWithHolder(context, position);
		((ViewHolder<T>) view.getTag()).setTagAndBindView(item, position);
		return view;
	}

	protected abstract ViewHolder<T> createHolderForSingleView(View mainView);

	/**
	 * Binds one item to its view. A click on the view calls open(), a long click select().
	 */
	public static abstract class ViewHolder<T> {

		private T tag;
		private int position = -1;

		public abstract void bindView(T item);

		/**
		 * Refreshes a view that is bound again to the item it already shows.
		 */
		public abstract void simpleBindView(T item);

		public abstract void open();

		public abstract void select();

		public T getTag() {
			return tag;
		}

		public int getPosition() {
			return position;
		}

		public void setTagAndBindView(T item, int position) {
			boolean sameItem = item.equals(tag);
			this.tag = item;
			this.position = position;
			if (sameItem)
				simpleBindView(item);
			else
				bindView(item);
		}

		public void initActionButton(View view) {
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					open();
				}
			});
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					select();
					return true;
				}
			});
		}
	}
}
