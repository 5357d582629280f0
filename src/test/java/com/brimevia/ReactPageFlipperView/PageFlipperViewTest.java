/*
 * Drives PageFlipperView directly, without React Native. A 1000 by 800 flipper holds a current and
 * a next page, a listener records 'turning' and 'turned' calls with their direction, and
 * MotionEvents are dispatched at y 400. Animations are run to their end by idling the main looper
 * for a second. A finished turn to the next page leaves that page as the only child, untranslated,
 * while a turn that springs back leaves the current page in place.
 */
package com.brimevia.ReactPageFlipperView;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.soloader.SoLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** PageFlipperView through its public calls, real MotionEvents and a listener. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PageFlipperViewTest {
    private final List<String> heard = new ArrayList<>();
    private PageFlipperView flipper;
    private View current;
    private View next;

    @Before
    public void setUp() {
        SoLoader.setInTestMode(); // MainApplication starts SoLoader
        // The context is the lazily created application, so MainApplication starts only once test
        // mode is on.
        Context context = RuntimeEnvironment.getApplication();
        flipper = new PageFlipperView(context);
        current = new View(context);
        next = new View(context);
        flipper.setCurrentPage(current);
        flipper.setNextPage(next);
        flipper.setPageFlipperListener(new PageFlipperView.PageFlipperListener() {
            @Override
            public void onPageTurning(String direction) {
                heard.add("turning:" + direction);
            }

            @Override
            public void onPageTurned(String direction) {
                heard.add("turned:" + direction);
            }
        });
        // The 1000 px width sets the thresholds used here: a quarter is 250 px, and the outer 30%
        // are x below 300 and above 700.
        flipper.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        flipper.layout(0, 0, 1000, 800);
    }

    private void touch(int action, float x, long time) {
        touch(flipper, action, x, time);
    }

    private static void touch(PageFlipperView target, int action, float x, long time) {
        // Every event has down time 0 and the given event time, so the times set the gesture's
        // speed; y is the page's middle.
        target.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, 400, 0));
    }

    private void finishAnimations() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void assertNextPageIsCurrent() {
        assertEquals(1, flipper.getChildCount());
        assertSame(next, flipper.getChildAt(0));
        assertEquals(0, next.getTranslationX(), 0);
    }

    @Test
    public void flipLeftMakesTheNextPageCurrent() {
        flipper.setFlipMode("cover");
        flipper.setAnimationDuration(100);
        flipper.flipLeft();
        finishAnimations();

        // 'turning' comes before the animation and 'turned' after it, both with direction 'next'
        // for a left flip.
        assertEquals(Arrays.asList("turning:next", "turned:next"), heard);
        assertNextPageIsCurrent();
    }

    @Test
    public void aDragFollowsTheFingerAndCompletesPastAQuarterOfTheWidth() {
        touch(ACTION_DOWN, 900, 0);
        touch(ACTION_MOVE, 700, 500);
        // The page follows the finger, 200 px left of where it went down.
        assertEquals(-200, current.getTranslationX(), 0);
        assertEquals(Arrays.asList("turning:next"), heard);

        // At x 600 the drag is 300 px, past the 250 px quarter, so the release finishes the turn.
        touch(ACTION_MOVE, 600, 1000);
        touch(ACTION_UP, 600, 1500);
        finishAnimations();
        assertEquals(Arrays.asList("turning:next", "turned:next"), heard);
        assertNextPageIsCurrent();
    }

    @Test
    public void aDragUnderAQuarterOfTheWidthSpringsBack() {
        touch(ACTION_DOWN, 900, 0);
        touch(ACTION_MOVE, 700, 500);
        // Released after 200 px, under the 250 px quarter, the page animates back and no 'turned'
        // follows.
        touch(ACTION_UP, 700, 1000);
        finishAnimations();

        assertEquals(Arrays.asList("turning:next"), heard);
        assertEquals(1, flipper.getChildCount());
        assertSame(current, flipper.getChildAt(0));
        assertEquals(0, current.getTranslationX(), 0);
        // The scale is back at 1 as well, so whatever the drag changed is undone.
        assertEquals(1, current.getScaleX(), 0);
    }

    @Test
    public void tapsInTheOuterThirtyPercentAndFastFlingsFlip() {
        // Left flips are blocked, so the tap at 900, in the right 30%, does not turn to the next
        // page.
        flipper.setCanFlipLeft(false);
        for (float x : new float[] {900, 500, 100}) { // blocked, the middle, then previous
            touch(ACTION_DOWN, x, 0);
            touch(ACTION_UP, x, 50);
            finishAnimations();
        }
        assertEquals(Arrays.asList("turning:previous", "turned:previous"), heard);

        heard.clear();
        flipper.setCanFlipLeft(true);
        touch(ACTION_DOWN, 500, 0);  // 100 px to the left in 50 ms: 2000 px/s
        touch(ACTION_MOVE, 450, 25);
        touch(ACTION_UP, 400, 50);
        finishAnimations();
        assertEquals("turned:next", heard.get(heard.size() - 1)); // a drag this short would spring back
        assertNextPageIsCurrent();
    }

    @Test
    public void gesturesThatCannotTurnLeaveThePageInPlace() {
        // With no next page set, neither a fling nor a drag can finish a turn.
        flipper.setNextPage(null);
        touch(ACTION_DOWN, 500, 0);  // a fast fling toward a next page that isn't there
        touch(ACTION_MOVE, 450, 25);
        touch(ACTION_UP, 400, 50);
        finishAnimations();
        assertEquals(0, current.getTranslationX(), 0);
        assertEquals(1, current.getScaleX(), 0);

        heard.clear();
        flipper.setCanFlipRight(false);
        touch(ACTION_DOWN, 500, 0);  // left, then back right past a quarter, where it can't turn
        touch(ACTION_MOVE, 450, 500);
        touch(ACTION_MOVE, 800, 1000);
        touch(ACTION_UP, 800, 1500);
        finishAnimations();
        // The drag first heads left, so 'turning:next' is heard; back right past a quarter it
        // would turn to the previous page, but right flips are blocked, so nothing more follows.
        assertEquals(Arrays.asList("turning:next"), heard);

        PageFlipperView empty = new PageFlipperView(RuntimeEnvironment.getApplication());
        // Laid out but never measured, and given no current page.
        empty.layout(0, 0, 1000, 800);
        empty.setNextPage(next);
        touch(empty, ACTION_DOWN, 100, 0);  // a tap with no current page
        touch(empty, ACTION_UP, 100, 50);
        empty.flipLeft();
        touch(empty, ACTION_DOWN, 500, 0);  // and a drag
        touch(empty, ACTION_MOVE, 100, 500);
        touch(empty, ACTION_UP, 100, 1000);
        // With no current page, none of these calls leaves a child in the view, even with a next
        // page set.
        assertEquals(0, empty.getChildCount());
    }
}
