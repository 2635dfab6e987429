/*
 * Maps scene positions to player window indices. A looping scene spans 10000000 windows and any
 * other scene spans one. Each scene adds at least one window, so endOffsets rises strictly and can
 * be binary searched. The Parcelable form carries the totals as already computed.
 */
package com.beldedor.playablead.scene.player;

import android.os.Parcel;
import android.os.Parcelable;

import com.beldedor.playablead.scene.models.SceneModel;

import java.util.List;

public final class SceneVideoTimeLine implements Parcelable {
  // total number of player windows over all scenes
  private int totalWindows;
  // cumulative window count at the end of each scene
  private int[] endOffsets;

  public SceneVideoTimeLine(List<SceneModel> sceneModels) {
    build(sceneModels);
  }

  private void build(List<SceneModel> sceneModels) {
    // Example: plain, loop, plain gives endOffsets 1, 10000001, 10000002 and totalWindows
    // 10000002.
    endOffsets = new int[sceneModels.size()];
    for (int i = 0; i < sceneModels.size(); i++) {
      SceneModel scene = sceneModels.get(i);
      if (scene.loop) {
        totalWindows += 10000000;
      } else {
        totalWindows += 1;
      }
      endOffsets[i] = totalWindows;
    }
  }

  int sceneIndexOfWindow(int windowIndex) {
    // A window equal to an end offset belongs to the next scene. Example with 1, 10000001,
    // 10000002: window 0 gives -1 then 0, window 1 gives 0 then 1, and window 5 gives 0 then 1.
    int offsetIndex = TimeLineSearch.findIndex(endOffsets, windowIndex, true, false);
    return offsetIndex + 1;
  }

  /**
   * Returns the index of the first player window of the scene at the given index
   */
  int firstWindowOf(final int sceneIndex) {
    if (sceneIndex == 0) {
      return 0;
    } else {
      return endOffsets[sceneIndex - 1];
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Written in the same order in which the Parcel constructor reads them back.
    dest.writeInt(this.totalWindows);
    dest.writeIntArray(this.endOffsets);
  }

  protected SceneVideoTimeLine(Parcel in) {
    this.totalWindows = in.readInt();
    this.endOffsets = in.createIntArray();
  }

  public static final Parcelable.Creator<SceneVideoTimeLine> CREATOR = new Parcelable.Creator<SceneVideoTimeLine>() {
    @Override
    public SceneVideoTimeLine createFromParcel(Parcel source) {
      return new SceneVideoTimeLine(source);
    }

    @Override
    public SceneVideoTimeLine[] newArray(int size) {
      return new SceneVideoTimeLine[size];
    }
  };
}
