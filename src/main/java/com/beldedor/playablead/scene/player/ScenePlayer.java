/*
 * Controls scene video playback; PlayerStateThread calls onProgressTick while isPlaying is true.
 */
package com.beldedor.playablead.scene.player;

import android.view.View;

public interface ScenePlayer<Player> {

  void start();

  void stop();

  void release();

  void prepare();

  boolean isPlaying();

  View getVideoView();

  void seekTo(int targetIndex);

  void onProgressTick();

  Player getPlayer();
}
