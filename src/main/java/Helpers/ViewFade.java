/*
 * Animates a view's alpha from transparent to opaque or back over a fixed duration, then sets the
 * view's final visibility when the animation ends.
 */
package Helpers;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

// Blendet eine View in der gegebenen Zeit ein oder aus; ausgeblendet ist sie INVISIBLE
public class ViewFade {

	private final View view;
	private final int millis;

	public ViewFade(View view, int millis) {
		this.view = view;
		this.millis = millis;
	}

	public void FadeIn() {
		fade(0f, 1f, View.VISIBLE);
	}

	public void FadeOut() {
		fade(1f, 0f, View.INVISIBLE);
	}

	private void fade(float von, float bis, final int sichtbarkeit) {
		AlphaAnimation animation = new AlphaAnimation(von, bis);
		animation.setDuration(millis);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation a) { }
			public void onAnimationRepeat(Animation a) { }
			// The alpha change does not persist after the animation, so after a fade out this
			// visibility is what keeps the view hidden.
			public void onAnimationEnd(Animation a) { view.setVisibility(sichtbarkeit); }
		});
		// The view is made visible first because an INVISIBLE view is not drawn, so its fade in
		// would not show.
		view.setVisibility(View.VISIBLE);
		view.startAnimation(animation);
	}
}
