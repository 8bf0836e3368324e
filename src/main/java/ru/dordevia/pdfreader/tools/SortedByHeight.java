/*
 * Comparator that orders rectangles by ascending height, with equal heights comparing as 0.
 */
package ru.dordevia.pdfreader.tools;

import android.graphics.Rect;

import java.util.Comparator;

class SortedByHeight implements Comparator<Rect>{

	@Override
	public int compare(Rect rect1, Rect rect2) {
		return rect1.height() < rect2.height() ? -1 : rect1.height() > rect2.height() ? 1 : 0; 
	}

}
