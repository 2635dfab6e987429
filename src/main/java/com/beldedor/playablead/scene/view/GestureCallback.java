package com.beldedor.playablead.scene.view;

/**
 * Hears the gestures of a touch area: 0 tap, 1 horizontal swipe, 2 vertical swipe. Returns true
 * when the gesture is consumed.
 */
interface GestureCallback {

    boolean onGesture(int gestureType);
}
