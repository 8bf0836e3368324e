/*
 * Gives empty start and repeat callbacks, so an inline subclass needs to implement only
 * onAnimationEnd.
 */
package ru.dordevia.pdfreader.tools;

import android.view.animation.Animation;

/**
 * An animation listener that only has to handle the end of the animation.
 */
public abstract class MyAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}
