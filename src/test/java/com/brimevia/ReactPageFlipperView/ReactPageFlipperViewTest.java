/*
 * Drives ReactPageFlipperView through its manager with a recording React host. Children are added
 * as React Native adds them, commands go by name through getCommandsMap, and props go through
 * updateProperties. The flipper is 300 by 400, with a current page at index 0 and a next page at
 * index 1, and the UIManagerModule mock resolves tag 7 to that next page. Events land in
 * ReactHostStandIn's list and are compared as 'eventName:direction' strings. The child at index 0
 * is the page shown, and at most one other child, the latest page added, waits as GONE.
 */
package com.brimevia.ReactPageFlipperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.brimevia.BrimeviaPackage;
import com.brimevia.ReactHostStandIn;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.uimanager.events.Event;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The view made by the app's own package, driven as React Native drives it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ReactPageFlipperViewTest {
    /**
     * The tag for which the resolveView stub answers the next page.
     */
    private static final int NEXT_TAG = 7;

    private ReactHostStandIn host;
    private ReactPageFlipperViewManager manager;
    private ReactPageFlipperView flipper;
    private View current;
    private View next;

    @Before
    public void setUp() {
        host = new ReactHostStandIn();
        // Index 1 of the package's view-manager list.
        manager = (ReactPageFlipperViewManager) new BrimeviaPackage().createViewManagers(host.reactContext).get(1);
        flipper = host.create(manager, 5);
        new FrameLayout(host.context).addView(flipper);
        current = new View(host.context);
        next = new View(host.context);
        // Children come in through the manager, as React Native adds them, not by calling addView
        // on the view.
        manager.addView(flipper, current, 0);
        manager.addView(flipper, next, 1);
        // Stubbed so that a setNextPage command with this tag finds the next page.
        when(host.uiManager.resolveView(NEXT_TAG)).thenReturn(next);
        flipper.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        flipper.layout(0, 0, 300, 400);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void command(String name, Object... args) {
        // Commands are looked up by name in the manager's map and sent with their arguments in a
        // JavaOnlyArray, as they arrive from JS.
        manager.receiveCommand(flipper, manager.getCommandsMap().get(name), JavaOnlyArray.of(args));
    }

    /** Sends one gesture: x positions at 20 ms steps of {@code step} ms, down first and up last. */
    private boolean gesture(long step, float... xs) {
        // True only if every event of the gesture was consumed.
        boolean consumed = true;
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // Down time is 1000 and each later event is step ms further on, so step sets the
            // speed: 50 px over a 20 ms step is 2500 px/s.
            MotionEvent event = MotionEvent.obtain(1000, 1000 + i * step, action, xs[i], 200, 0);
            consumed &= flipper.dispatchTouchEvent(event);
        }
        return consumed;
    }

    private void finishAnimations() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private List<String> events() throws Exception {
        List<String> names = new ArrayList<>();
        for (Event<?> event : host.events) {
            // Each event's payload carries a direction, read back through ReactHostStandIn.data.
            names.add(event.getEventName() + ":" + ReactHostStandIn.data(event).getString("direction"));
        }
        return names;
    }

    private void assertShowsNextPage() {
        // The page shown is the next one, back at rest: no translation, full opacity and full
        // scale.
        assertEquals(View.VISIBLE, next.getVisibility());
        assertEquals(View.GONE, current.getVisibility());
        assertEquals(0, next.getTranslationX(), 0);
        assertEquals(1, next.getAlpha(), 0);
        assertEquals(1, next.getScaleX(), 0);
    }

    @Test
    public void keepsTheFirstChildAndOnePendingPage() {
        View later = new View(host.context);
        // Index 2 is past the pending slot; the new view takes that slot in place of next and
        // waits hidden.
        manager.addView(flipper, later, 2);

        assertEquals(2, flipper.getChildCount());
        assertEquals(current, flipper.getChildAt(0));
        assertEquals(later, flipper.getChildAt(1));
        assertEquals(View.VISIBLE, current.getVisibility());
        assertEquals(View.GONE, later.getVisibility());
    }

    @Test
    public void flipsToTheNextPageByCommand() throws Exception {
        // Tag 7 resolves to next.
        command("setNextPage", NEXT_TAG);
        command("flipLeft");
        finishAnimations();

        assertShowsNextPage();
        assertEquals(Arrays.asList("topPageTurning:next", "topPageTurned:next"), events());

        View later = new View(host.context);  // a page added after the flip keeps the one shown
        manager.addView(flipper, later, 2);
        assertEquals(Arrays.asList(next, later), Arrays.asList(flipper.getChildAt(0), flipper.getChildAt(1)));
        assertEquals(2, flipper.getChildCount());
    }

    @Test
    public void eachFlipModeEndsOnTheNextPage() throws Exception {
        for (String mode : new String[] {"simulation", "slide", "cover"}) {
            // tearDown closes the static mock before setUp registers it again, and each mode gets
            // a flipper on which next has not yet been turned to.
            tearDown();
            setUp();
            host.update(manager, flipper, "flipMode", mode, "animationDuration", 100);
            command("setNextPage", NEXT_TAG);
            command("flipRight");
            finishAnimations();

            assertShowsNextPage();
            // flipRight reports the previous side, yet the page set by setNextPage is still the
            // one that ends up shown.
            assertEquals(Arrays.asList("topPageTurning:previous", "topPageTurned:previous"), events());
        }
    }

    @Test
    public void withoutANextPageOnlyTurningGoesOut() throws Exception {
        // The child at index 1 is not enough: without setNextPage the flip starts, but only
        // 'turning' is sent.
        command("flipLeft");
        finishAnimations();

        assertEquals(Arrays.asList("topPageTurning:next"), events());
        assertEquals(View.VISIBLE, current.getVisibility());
    }

    @Test
    public void blockedDirectionsSendNothing() throws Exception {
        host.update(manager, flipper, "canFlipLeft", false, "canFlipRight", false);
        command("setNextPage", NEXT_TAG);
        command("flipLeft");
        command("flipRight");
        // Taps at 250 and 50 fall in the right and left outer thirds of the 300 px width, which
        // would otherwise flip each way.
        gesture(20, 250, 250);
        gesture(20, 50, 50);

        assertTrue(events().isEmpty());
    }

    @Test
    public void flipsByTapInTheOuterThirds() throws Exception {
        command("setNextPage", NEXT_TAG);
        gesture(20, 250, 250);
        finishAnimations();

        assertShowsNextPage();
        assertEquals(Arrays.asList("topPageTurning:next", "topPageTurned:next"), events());

        host.events.clear();
        // 150 is in the middle third and does nothing; 50 starts a turn to the previous side, and
        // only 'turning' follows, since no page is set to turn to.
        gesture(20, 150, 150);
        gesture(20, 50, 50);
        assertEquals(Arrays.asList("topPageTurning:previous"), events());
    }

    @Test
    public void consumesTouchesWhileAFlipAnimates() throws Exception {
        command("setNextPage", NEXT_TAG);
        command("flipLeft");

        // A tap during the animation is consumed and starts nothing, so the events are those of
        // the one flip.
        assertTrue(gesture(20, 50, 50));
        finishAnimations();
        assertEquals(Arrays.asList("topPageTurning:next", "topPageTurned:next"), events());
    }

    @Test
    public void flipsByDragsOver100PxAndFlingsOver200PxPerSecond() throws Exception {
        // 80 px in all, under 100 px, and ending with no movement, so nothing starts.
        gesture(500, 250, 200, 170, 170);  // a slow drag of 80 px
        assertTrue(events().isEmpty());

        // 150 px to the left passes 100 px, so a turn to the next side starts even though the drag
        // is slow.
        gesture(500, 250, 175, 100, 100);  // a slow drag of 150 px
        gesture(20, 100, 130, 160, 160);   // a fling of 60 px at about 1500 px/s
        // Each of these turns has no page to end on, so only 'turning' events come.
        assertEquals(Arrays.asList("topPageTurning:next", "topPageTurning:previous"), events());
    }
}
