/*
 * Animates a view's layout height linearly from a start value to an end value, setting the height
 * and requesting a layout on every frame.
 */
package com.rendavan.frotcomfree.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation
	{
	protected final int originalHeight;
	protected final View view;
	protected float heightDelta;

	public HeightAnimation(View view, int fromHeight, int toHeight)
		{
		this.view = view;
		this.originalHeight = fromHeight;
		this.heightDelta = toHeight - fromHeight;
		}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t)
		{
		// For example, from 100 to 300 at interpolatedTime 0.5 the height is 100 + 200*0.5 = 200.
		view.getLayoutParams().height = (int) (originalHeight + heightDelta * interpolatedTime);
    view.requestLayout();
		}

	@Override
	public boolean willChangeBounds()
		{
    // Tells the framework that the view's bounds change during the animation.
    return true;
		}
	}
