/*
 * Orders rectangles by ascending width; getEdges uses it so the widest comes last.
 */
package ru.dordevia.pdfreader.tools;

import android.graphics.Rect;

import java.util.Comparator;

class SortedByWidth implements Comparator<Rect> {

	@Override
	public int compare(Rect rect1, Rect rect2) {		
		return rect1.width() < rect2.width() ? -1 : rect1.width() > rect2.width() ? 1 : 0; 
	}

}
