/*
 * Freezes a rotation and lets it continue. pause records how many milliseconds the animation had
 * run. While paused, every frame request moves the start time so that this same elapsed time, and
 * so the same angle, is drawn. resume only clears the flag, so the next frame carries on from the
 * held time.
 */
package com.valdavio.devotionalsongsfortamil;

import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

/**
 * A RotateAnimation that can be paused: while paused its start time moves along with the clock,
 * so the view keeps its angle, and on resume it goes on from there.
 */
public class PausableRotateAnimation extends RotateAnimation {

    private boolean paused;
    private long elapsedAtPause;

    public PausableRotateAnimation(float fromDegrees, float toDegrees, int pivotXType, float pivotXValue,
                                   int pivotYType, float pivotYValue) {
        super(fromDegrees, toDegrees, pivotXType, pivotXValue, pivotYType, pivotYValue);
    }

    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation) {
        // Setting the start to now minus the held time makes super compute the same fraction on
        // every frame while paused.
        if (paused)
            setStartTime(currentTime - elapsedAtPause);
        return super.getTransformation(currentTime, outTransformation);
    }

    public void pause() {
        // A second pause would measure from the already shifted start, so the first recorded value
        // is kept.
        if (paused)
            return;
        paused = true;
        // A negative start time means no frame has set the start yet, so the hold is 0. Example:
        // started at 1000 and paused at 1250, it holds 250 ms.
        elapsedAtPause = getStartTime() < 0 ? 0 : AnimationUtils.currentAnimationTimeMillis() - getStartTime();
    }

    public void resume() {
        paused = false;
    }
}
