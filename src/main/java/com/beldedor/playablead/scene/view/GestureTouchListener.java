/*
 * Turns one touch, from down to up or cancel, into a single gesture code by comparing the absolute
 * x and y travel with the system touch slop. Once the callback consumes a gesture it is dropped,
 * so the listener reports at most one consumed gesture in its lifetime.
 */
package com.beldedor.playablead.scene.view;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

class GestureTouchListener implements View.OnTouchListener{

  /**
   * Scaled touch slop in pixels for this context's display.
   */
  private int touchSlop;
  private float downX;
  private float downY;
  private GestureCallback callback;

  GestureTouchListener(Context context, GestureCallback callback) {
    touchSlop = ViewConfiguration.get(
        context).getScaledTouchSlop();
    this.callback = callback;
  }

  // gesture codes: 1 horizontal swipe, 2 vertical swipe, 0 tap
  @Override
  public boolean onTouch(View v, MotionEvent motionEvent) {
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        downX = motionEvent.getX();
        downY = motionEvent.getY();
        break;
      case MotionEvent.ACTION_MOVE:
        break;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        // Offsets truncate to int. Example with slop 24: x travel 30.7 and y travel 12 give 30
        // against 12, a horizontal swipe.
        int xOffsets = (int) Math.abs(motionEvent.getX() - downX);
        int yOffsets = (int) Math.abs(motionEvent.getY() - downY);
        Log.e("offsets", "xOffsets:" + xOffsets + ";yOffsets:" + yOffsets);
        // Equal offsets take the vertical branch, so a touch that did not move is reported as a
        // tap from there.
        if (xOffsets > yOffsets) {
          if (xOffsets >= touchSlop) {
            if (callback != null) {
              boolean consume = callback.onGesture(1);
              if (consume) {
                callback = null;
                return true;
              }
            }
          } else {
            if (callback != null) {
              boolean consume = callback.onGesture(0);
              if (consume) {
                callback = null;
                return true;
              }
            } else {
              // Returns false only for a tap that arrives after the callback is gone. Every other
              // unconsumed path reaches the final return true.
              return false;
            }
          }
        } else {
          if (yOffsets >= touchSlop) {
            if (callback != null) {
              boolean consume = callback.onGesture(2);
              if (consume) {
                callback = null;
                return true;
              }
            }
          } else {
            if (callback != null) {
              boolean consume = callback.onGesture(0);
              if (consume) {
                callback = null;
                return true;
              }
            } else {
              return false;
            }
          }
        }
        break;
      default:
        break;
    }
    return true;
  }
}
