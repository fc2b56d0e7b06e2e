/*
 * Maps animation progress to one full sine cycle: 0 gives 0.5, 0.25 gives 1, 0.75 gives 0, and 1
 * gives 0.5 again.
 */
package com.pelmeria.android.solitaire.klondike;

import android.view.animation.Interpolator;

public class WaveInterpolator implements Interpolator {

	@Override
	public float getInterpolation(float input) {
		return (float) (Math.sin(input * Math.PI * 2.0) * 0.5 + 0.5);
	}  

}
