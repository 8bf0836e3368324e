package ru.dordevia.lifetools.ui.listener;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener that only has to handle the end of the animation.
 */
public abstract class AnimationFinishedListener extends AnimatorListenerAdapter {

	@Override
	public abstract void onAnimationEnd(Animator animation);

}
