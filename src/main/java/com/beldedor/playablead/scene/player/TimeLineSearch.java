package com.beldedor.playablead.scene.player;

import java.util.Arrays;

class TimeLineSearch {
  public static int findIndex(
      int[] values, int value, boolean inclusive, boolean stayInBounds) {
    // values must be sorted ascending, as Arrays.binarySearch requires.
    int index = Arrays.binarySearch(values, value);

    if (index < 0) {
      // Not found: this gives the last entry below the value, or -1 if none. For [1, 10000001], a
      // value of 5 gives 0.
      index = -index - 2;
    } else {
      while (--index >= 0 && values[index] == value);
      // Return the earliest entry equal to the value
      if (inclusive) {
        // Found: this gives the earliest equal entry. Without inclusive, the result is the entry
        // before it.
        index++;
      }
    }
    // stayInBounds clamps -1 to 0.
    return stayInBounds ? Math.max(0, index) : index;
  }
}
