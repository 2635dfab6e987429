package com.beldedor.playablead.scene.player;

import java.util.Arrays;

class TimeLineSearch {
  public static int findIndex(
      int[] stateIndices, int positionUs, boolean loop, boolean allowEndOfStream) {
    // stateIndices must be sorted ascending, as Arrays.binarySearch requires.
    int scenceIndex = Arrays.binarySearch(stateIndices, positionUs);

    if (scenceIndex < 0) {
      // Not found: this gives the last entry below the value, or -1 if none. For [1, 10000001], a
      // value of 5 gives 0.
      scenceIndex = -scenceIndex - 2;
    } else {
      while (--scenceIndex >= 0 && stateIndices[scenceIndex] == positionUs);
      // Return the earliest scene with the timestamp
      if (loop) {
        // Found: this gives the earliest equal entry. Without loop, the result is the entry before
        // it.
        scenceIndex++;
      }
    }
    // allowEndOfStream clamps -1 to 0.
    return allowEndOfStream ? Math.max(0, scenceIndex) : scenceIndex;
  }
}
