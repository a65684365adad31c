/*
 * Moves a progress bar to a target value by one of two paths. One path starts the given
 * ObjectAnimator. The other, chosen by AppUtils.useTimerProgress, uses a CountDownTimer over the
 * animator's duration and then calls the animator's end listeners itself. A single static timer is
 * shared by every call, so only one timed run exists at a time and a new run cancels the old one.
 * isAnimating and cancelAnimation check both paths.
 */
package com.garvira.vpnsystem.indiavpn.core;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.ProgressBar;

import com.garvira.vpnsystem.indiavpn.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ProgressAnimator {

    /**
     * Non-null only while a timed run is active. It is set back to null on finish and on cancel.
     */
    private static CountDownTimer progressTimer;

    public static boolean isAnimating(ObjectAnimator animator) {
        // A null animator always gives false, even if a timer is running.
        return animator != null && (animator.isRunning() || progressTimer != null);
    }

    public static void animateProgress(Context context, ObjectAnimator indicatorAnimator, int finalValue) {
        // Steps the progress bar with a timer instead of running the animator itself
        if (AppUtils.useTimerProgress(context)) {
            final ProgressBar progressBar = (ProgressBar) indicatorAnimator.getTarget();
            final long duration = indicatorAnimator.getDuration();
            // The old run is cancelled before the null-target check, so a call with no target
            // still stops an earlier timed run.
            if (progressTimer != null) {
                progressTimer.cancel();
                progressTimer = null;
            }

            if (progressBar == null) {
                return;
            }
            final int initValue = progressBar.getProgress();
            final int changeValue = finalValue - initValue;
            progressTimer = new CountDownTimer(duration, 20) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Linear step by elapsed fraction. Example: from 20 to 80 over 1000 ms, with
                    // 250 ms left, the elapsed fraction is 0.75 and progress is 20 + (int)(60 *
                    // 0.75) = 65.
                    progressBar.setProgress(initValue + (int) (changeValue * ((float) (duration - millisUntilFinished) / duration)));
                }

                @Override
                public void onFinish() {
                    // Cleared first, so an end listener may start the next timed animation.
                    progressTimer = null;
                    List<Animator.AnimatorListener> listeners = indicatorAnimator.getListeners();
                    if (listeners != null && !listeners.isEmpty()) {
                        // Iterating over a copy lets a listener add or remove listeners without
                        // breaking the loop. Only onAnimationEnd is called on this path.
                        for (Animator.AnimatorListener listener : new ArrayList<>(listeners)) {
                            listener.onAnimationEnd(indicatorAnimator);
                        }
                    }
                    // Ticks can stop short of the target, so the bar is set to the exact final
                    // value after the listeners run.
                    progressBar.setProgress(finalValue);
                }
            };
            progressTimer.start();
        } else {
            indicatorAnimator.start();
        }
    }

    /**
     * Cancelling the timed path calls no listeners. The animator path is cancelled only while it
     * is running.
     */
    public static void cancelAnimation(ObjectAnimator indicatorAnimator) {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (indicatorAnimator != null && indicatorAnimator.isRunning()) {
            indicatorAnimator.cancel();
        }
    }
}
