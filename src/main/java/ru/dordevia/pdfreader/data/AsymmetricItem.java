package ru.dordevia.pdfreader.data;

import ru.dordevia.lifetools.interfaces.IBaseData;

/**
 * Grid item whose size is given in whole cells, as a column span and a row span.
 */
public interface AsymmetricItem extends IBaseData {
	
	/**
	 * @return count of column which occupy item
	 */
	public abstract int getColumnSpan();

	/**
	 * @return count of rows which occupy item
	 */
	public abstract int getRowSpan();

}
