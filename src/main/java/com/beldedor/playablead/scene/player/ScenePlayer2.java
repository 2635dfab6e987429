/*
 * Plays the ad's scene videos from cached files and watches their progress. The constructor keeps
 * only scenes with a video, builds a SceneVideoTimeLine over them and starts a PlayerStateThread.
 * prepare then builds the media source in the same scene order, and start begins playback and the
 * progress poll. Each poll tick runs onProgressTick, which maps the current window back to a scene
 * and may stop playback at that scene's end. seekTo maps an index in the full scene list to a
 * window through the timeline.
 */
package com.beldedor.playablead.scene.player;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.beldedor.playablead.cache.StoragePaths;
import com.beldedor.playablead.exoplayer2.ExoPlayer;
import com.beldedor.playablead.exoplayer2.ExoPlayerFactory;
import com.beldedor.playablead.exoplayer2.SimpleExoPlayer;
import com.beldedor.playablead.exoplayer2.source.ConcatenatingMediaSource;
import com.beldedor.playablead.exoplayer2.source.ExtractorMediaSource;
import com.beldedor.playablead.exoplayer2.source.LoopingMediaSource;
import com.beldedor.playablead.exoplayer2.source.MediaSource;
import com.beldedor.playablead.exoplayer2.ui.SimpleExoPlayerView;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.models.SceneModel;
import com.beldedor.playablead.util.HashUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the videos of all scenes as one concatenated source: one window per plain scene and
 * 10000000 per looping scene.
 */
public class ScenePlayer2 implements ScenePlayer {

  private Context context;
  private SimpleExoPlayer exoPlayer;

  private PlayableAdModel adModel;
  private List<SceneModel> sceneList;
  private SimpleExoPlayerView playerView;

  private PlayerStateThread queryThread;

  /**
   * Built once from the filtered sceneList, which is not modified afterwards, so the two stay in
   * step.
   */
  private SceneVideoTimeLine timeLine;
  //时间线查找在同一个时间帧内直接返回;
  private int lastWindowIndex = -1;

  public ScenePlayer2(Context context, PlayableAdModel adModel) {
    this.context = context;
    this.adModel = adModel;
    sceneList = new ArrayList<>();

    com.beldedor.playablead.exoplayer2.e.b playerParams = new com.beldedor.playablead.exoplayer2.e.b();
    exoPlayer = ExoPlayerFactory.newSimpleInstance(context.getApplicationContext(), playerParams);
    playerView = new SimpleExoPlayerView(context);

    queryThread = new PlayerStateThread(this);

    // Scenes without a video are dropped. sceneList order and loop flags must match
    // buildMediaSource so that window indices agree with timeLine.
    for (int i = 0; i < adModel.scenes.size(); i++) {
      if (!TextUtils.isEmpty(adModel.scenes.get(i).video)) {
        this.sceneList.add(adModel.scenes.get(i));
      }
    }
    timeLine = new SceneVideoTimeLine(sceneList);
  }

  @Override
  public void start() {
    // Each call sends one query. The poll keeps going only while isPlaying is true at every tick,
    // so after a stop it resumes only when start is called again.
    if (exoPlayer != null) {
      exoPlayer.setPlayWhenReady(true);
    }
    if (queryThread != null) {
      queryThread.requestQuery();
    }
  }

  @Override
  public void stop() {
    // Only clears play-when-ready; the poll is not cancelled here.
    if (exoPlayer != null) {
      exoPlayer.setPlayWhenReady(false);
    }
  }

  @Override
  public void release() {
    context = null;
    // The engine is released first, then the poll thread quits and drops its pending queries.
    if (exoPlayer != null) {
      exoPlayer.release();
    }
    if (queryThread != null) {
      queryThread.release();
    }
  }

  @Override
  public void prepare() {
    // With no playable scenes nothing is prepared and the view is not attached to the player.
    if (sceneList == null || sceneList.size() <= 0 || exoPlayer == null || playerView == null) {
      return;
    }
    MediaSource mediaSource = buildMediaSource();
    if (mediaSource != null) {
      exoPlayer.prepare(mediaSource);
    }
    playerView.setPlayer(exoPlayer);
  }

  @Override
  public boolean isPlaying() {

    if (exoPlayer == null) {
      return false;
    }

    // playback state 4: ended, 1: idle
    return exoPlayer.E()
        && exoPlayer.D() != 4
        && exoPlayer.D() != 1;
  }

  @Override
  public View getVideoView() {
    return playerView;
  }

  @Override
  public void seekTo(int targetIndex) {

    // targetIndex indexes the unfiltered adModel.scenes. It is matched to sceneList by id, the
    // first match wins, and no match means no seek.
    SceneModel targetScene = adModel.scenes.get(targetIndex);

    int localSceneIndex = -1;

    for (int i = 0; i < sceneList.size(); i++) {
      if (sceneList.get(i).id == targetScene.id) {
        localSceneIndex = i;
        break;
      }
    }

    if (localSceneIndex != -1) {
      // Example: with scenes plain, loop, plain, the third scene starts at window 10000001.
      int firstWindow = firstWindowOf(localSceneIndex);
      exoPlayer.seekTo(firstWindow, -9223372036854775807L);
    }

  }

  @Override
  public synchronized void onProgressTick() {
    if (exoPlayer != null) {
      long position = exoPlayer.getCurrentPosition();
      long duration = exoPlayer.getDuration();
      long remaining = duration - position;
      int windowIndex = exoPlayer.F();
      // Acts once per window, when the duration is known and 100 ms or less remain. For example,
      // duration 5000 and position 4950 leave 50.
      if (duration >= 0 && remaining <= 100 && lastWindowIndex != windowIndex) {
        // Recorded before the lookup, so later ticks in this window are skipped whether or not
        // playback stops.
        lastWindowIndex = windowIndex;
        // Example: with scenes plain, loop, plain, window 3 maps to scene 1. That scene loops, so
        // nothing stops.
        SceneModel scene = sceneAt(sceneIndexOfWindow(windowIndex));
        if (scene != null && scene.durationMs < 0 && !scene.loop) {
          stop();
        }
      }
    }
  }

  public ExoPlayer getExoPlayer() {
    return this.exoPlayer;
  }

  /**
   * Builds one source per sceneList entry, in list order. Each source reads the file named by the
   * scene's video from the bucket's resource directory, and looping scenes repeat 10000000 times.
   */
  private MediaSource buildMediaSource() {

    com.beldedor.playablead.exoplayer2.f.g bandwidthMeter = new com.beldedor.playablead.exoplayer2.f.g();
    com.beldedor.playablead.exoplayer2.f.h dataSourceFactory = new com.beldedor.playablead.exoplayer2.f.h(bandwidthMeter);

    com.beldedor.playablead.exoplayer2.b.a.d extractorsFactory = new com.beldedor.playablead.exoplayer2.b.a.d();

    List<MediaSource> sources = new ArrayList<>();
    // Same hash BeldedorPlayableActivity passes to decrementRetry, so both must change together.
    String bucket = HashUtil.md5(adModel.cacheKey + adModel.name);

    for (int i = 0; i < sceneList.size(); i++) {
      SceneModel sceneModel = sceneList.get(i);
      String cacheFilePath = StoragePaths.getResourcePath(context, bucket);
      cacheFilePath +=
          File.separator + sceneModel.video;
      if (sceneModel.loop) {
        ExtractorMediaSource videoSource =
            new ExtractorMediaSource(Uri.parse(cacheFilePath),
                dataSourceFactory, extractorsFactory, null, null);
        // loop count matches the per-scene window count in SceneVideoTimeLine
        LoopingMediaSource looped = new LoopingMediaSource(videoSource, 10000000);
        sources.add(looped);
      } else {
        ExtractorMediaSource videoSource = new ExtractorMediaSource(Uri.parse(cacheFilePath),
            dataSourceFactory, extractorsFactory, null, null);
        sources.add(videoSource);
      }
    }

    MediaSource[] mediaSourcesList = sources.toArray(new MediaSource[sources.size()]);
    // Concatenation keeps list order, so window numbers follow the same offsets as timeLine.
    return new ConcatenatingMediaSource(mediaSourcesList);
  }

  int firstWindowOf(final int sceneIndex) {
    return timeLine.firstWindowOf(sceneIndex);
  }

  /**
   * Returns a value from 0 to sceneList.size(). A window past the last scene gives
   * sceneList.size().
   */
  int sceneIndexOfWindow(int windowIndex) {
    return timeLine.sceneIndexOfWindow(windowIndex);
  }

  /**
   * The bounds check turns a window past the last scene into null. Example: scenes plain, loop,
   * plain end at window 10000002, which maps to index 3, so the result is null.
   */
  SceneModel sceneAt(int index) {
    if (index >= sceneList.size() || index < 0)
      return null;
    return sceneList.get(index);
  }

  @Override
  public Object getPlayer() {
    // Implements the raw interface, so the engine is returned as Object.
    return getExoPlayer();
  }
}
