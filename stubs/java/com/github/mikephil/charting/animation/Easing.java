/*
 * Stand-in for MPAndroidChart: easing curves for chart animations.
 */
package com.github.mikephil.charting.animation;

public final class Easing {
    public interface EasingFunction {
        float getInterpolation(float input);
    }

    /** Speeds up over the first half and slows down over the second. */
    public static final EasingFunction EaseInOutQuad = input ->
            input < 0.5f ? 2 * input * input : -1 + (4 - 2 * input) * input;

    private Easing() {
    }
}
