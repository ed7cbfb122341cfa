/*
 * Builds a half-second fade from 75% opacity to fully transparent for the given view. When the
 * fade ends, the view is set to GONE so it stays hidden and no longer takes layout space.
 */
package com.dalvavia.flircamera.view;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

class FadeOutAnimation {
	/**
	 * Only builds and returns the animation; the caller must start it on the same view passed
	 * here, because the listener hides that view.
	 */
	public static Animation attachToView(final View view) {
		AlphaAnimation animation = new AlphaAnimation(MainActivity.FLASH_OPACITY, 0.0f);
		animation.setDuration(MainActivity.FLASH_DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
	        @Override
	        public void onAnimationStart(Animation animation) {}
	
	        @Override
	        public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
	        }
	
	        @Override
	        public void onAnimationRepeat(Animation animation) {}
		});
        return animation;
	}
}
