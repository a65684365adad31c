/*
 * Checks two helpers against the app that AppTest supplies. ProgressAnimator must still move a
 * progress bar over the animator's duration when system animations are off, fire the end listeners
 * once and stop cleanly on cancel. AppInfo's natural order is pinned down by a sort. The progress
 * checks tie every asserted value to the milliseconds passed to idle() since animateProgress was
 * called.
 */
package com.garvira.vpnsystem.indiavpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.provider.Settings;
import android.widget.ProgressBar;

import com.garvira.vpnsystem.indiavpn.core.AppInfo;
import com.garvira.vpnsystem.indiavpn.core.ProgressAnimator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HelpersTest extends AppTest {

    @Test
    public void timerStepsProgressWhenAnimatorsAreOff() {
        // An animator duration scale of 0 is Android's setting for animations switched off, so
        // ProgressAnimator has to move the bar some other way.
        Settings.Global.putFloat(app.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        // The horizontal style gives a determinate bar whose max is 100 by default, so the
        // progress values below are percentages.
        ProgressBar bar = new ProgressBar(app, null, android.R.attr.progressBarStyleHorizontal);
        bar.setProgress(20);
        ObjectAnimator animator = ObjectAnimator.ofInt(bar, "progress", 100).setDuration(1000);
        // This is a one-element array because the anonymous listener can capture only effectively
        // final locals but still has to count.
        final int[] ends = new int[1];
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                ends[0]++;
            }
        });
        // This listener removes itself inside its own end callback, so the end notification runs
        // while the listener list changes. After the first run only the counting listener is left.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animation.removeListener(this);
            }
        });
        ProgressAnimator.animateProgress(app, animator, 100);
        assertTrue(ProgressAnimator.isAnimating(animator));
        idle(500);
        // The animator itself is not running, so ProgressAnimator is stepping the bar without
        // starting it.
        assertFalse(animator.isRunning());
        // A linear step from 20 to 100 at 500 of 1000 ms gives 20 + 80 × 500 / 1000 = 60, which
        // falls inside the 50 to 70 window.
        assertTrue(bar.getProgress() > 50 && bar.getProgress() < 70);
        // 500 + 600 = 1100 ms is past the 1000 ms duration, so the bar must be at 100 and the end
        // listener must have run exactly once.
        idle(600);
        assertEquals(100, bar.getProgress());
        assertEquals(1, ends[0]);
        assertFalse(ProgressAnimator.isAnimating(animator));

        // The second run starts from 0 and is cancelled at once. The bar staying at 0 and the
        // count staying at 1 show that a cancel stops the stepping without reporting an end.
        bar.setProgress(0);
        ProgressAnimator.animateProgress(app, animator, 100);
        ProgressAnimator.cancelAnimation(animator);
        idle(1100);
        assertEquals(0, bar.getProgress());
        assertEquals(1, ends[0]);
    }

    /**
     * The duration scale is left as the environment has it here. isAnimating must turn true on
     * start and false straight after cancelAnimation, with no idling in between.
     */
    @Test
    public void animatorRunsWhenAnimatorsAreOn() {
        ObjectAnimator animator = ObjectAnimator.ofInt(new ProgressBar(app), "progress", 100).setDuration(1000);
        ProgressAnimator.animateProgress(app, animator, 100);
        assertTrue(ProgressAnimator.isAnimating(animator));
        ProgressAnimator.cancelAnimation(animator);
        assertFalse(ProgressAnimator.isAnimating(animator));
    }

    /**
     * Only "mine" is pinned, so it leads. In case-sensitive label order 'Y' (89) < 'Z' (90) < 'a'
     * (97), which gives the expected tail YouTube, Zoom, apple; a case-insensitive order would put
     * apple ahead of both.
     */
    @Test
    public void appsSortPinnedThenKnownThenLabel() {
        List<AppInfo> apps = new ArrayList<>();
        // Each entry is label:package with a single colon, so split yields exactly those two
        // parts.
        for (String entry : new String[]{"apple:com.apple", "Zoom:com.zoom", "YouTube:com.google.android.youtube", "mine:com.mine"}) {
            AppInfo info = new AppInfo();
            info.setLabel(entry.split(":")[0]);
            info.setPackageName(entry.split(":")[1]);
            info.setPinned(entry.startsWith("mine"));
            apps.add(info);
        }
        Collections.sort(apps);
        List<String> labels = new ArrayList<>();
        for (AppInfo info : apps) {
            labels.add(info.getLabel());
        }
        assertEquals(Arrays.asList("mine", "YouTube", "Zoom", "apple"), labels);
    }
}
