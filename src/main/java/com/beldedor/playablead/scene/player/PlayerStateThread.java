/*
 * Polls a ScenePlayer while it plays. Each message 1 runs queryState, which calls onProgressTick
 * and re-posts message 1 after 10 ms for as long as isPlaying stays true. Once isPlaying is false
 * the chain ends, and only another requestQuery restarts it. The handler holds the thread weakly,
 * and release clears that reference so queued messages do nothing before the looper quits.
 */
package com.beldedor.playablead.scene.player;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.beldedor.playablead.exoplayer2.ExoPlayer;

import java.lang.ref.WeakReference;

final class PlayerStateThread extends HandlerThread {

  private StateHandler handler;
  private ScenePlayer<ExoPlayer> player;

  PlayerStateThread(final ScenePlayer<ExoPlayer> player) {
    super("PlayerStateQuery");
    this.player = player;
    handler = new StateHandler(this);
    start();
  }

  // message 1: query the player state
  void requestQuery() {
    handler.obtainMessage(1).sendToTarget();
  }

  private void queryState() {
    if (player == null) {
      return;
    }

    if (player.isPlaying()) {

      player.onProgressTick();

      Message next = handler.obtainMessage();
      next.what = 1;
      handler.sendMessageDelayed(next, 10);
    }
  }

  private static final class StateHandler extends Handler {

    /**
     * Weak, so delayed messages still waiting do not keep the thread object reachable.
     */
    private WeakReference<PlayerStateThread> threadRef;

    StateHandler(final PlayerStateThread thread) {
      threadRef = new WeakReference<>(thread);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch (msg.what) {
        case 1:
          if (threadRef != null) {
            if (threadRef.get() != null) {
              threadRef.get().queryState();
            }
          }
          break;
        default:
          break;
      }
    }

    void release() {
      threadRef.clear();
    }
  }

  void release() {
    handler.release();
    quit();
  }
}
