/*
 * Checks how GestureTouchListener sorts a down-up pair by its movement against the system touch
 * slop, and what its return value does. As asserted, movement under the slop on both axes is type
 * 0, a horizontal move reaching the slop is 1, and a vertical one is 2, with vertical winning when
 * both reach it.
 */
package com.beldedor.playablead.scene.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GestureTouchListenerTest {
    private final List<Integer> gestures = new ArrayList<>();
    /**
     * What the callback returns; the second half of the test turns it on.
     */
    private boolean consume;
    private final GestureTouchListener listener = new GestureTouchListener(RuntimeEnvironment.getApplication(),
            new GestureCallback() {
                @Override
                public boolean onGesture(int gestureType) {
                    gestures.add(gestureType);
                    return consume;
                }
            });
    private final int slop = ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop();

    @Test
    public void tellsTapAndSwipesApartAtTheSlopAndStopsAfterAConsumedGesture() {
        // slop-1 sideways stays a tap (0); slop with slop-1 is horizontal (1); 3 with slop is
        // vertical (2); slop on both counts as vertical (2).
        gesture(slop - 1, 0);
        gesture(slop, slop - 1);
        gesture(3, slop);
        gesture(slop, slop);
        assertEquals(List.of(0, 1, 2, 2), gestures);

        consume = true;
        // Once a gesture is consumed the callback is not called again: the next up still returns
        // true, and the one after returns false.
        assertTrue(gesture(0, 0));
        assertTrue(gesture(slop, 0));
        assertFalse(gesture(0, 0));
        assertEquals(List.of(0, 1, 2, 2, 0), gestures);
    }

    private boolean gesture(float dx, float dy) {
        // A fresh view per gesture, yet the listener keeps its state across them, as the consumed
        // case shows.
        View view = new View(RuntimeEnvironment.getApplication());
        listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        return listener.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 50 + dx, 50 + dy, 0));
    }
}
