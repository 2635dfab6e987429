/*
 * Runs a playable ad full screen. onCreate reads the PlayableAdModel from the launching intent,
 * builds a ScenePlayer2 and a PlayableSceneLayer and sizes the layer. It then starts playback,
 * requests the ad's orientation and reports the ad as played. The layer talks back through
 * ActivityHandler on the main thread to finish, report clicks, report the reward result or notify
 * playing. onPause and onResume stop and restart the player and layer in pairs. onDestroy's close
 * reports the close, decrements the retry count, restores the system UI and orientation, and
 * releases everything.
 */
package com.beldedor.playablead.scene.view;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.beldedor.playablead.cache.PlayableAdManager2;
import com.beldedor.playablead.exoplayer2.ExoPlayer;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.player.ScenePlayer;
import com.beldedor.playablead.scene.player.ScenePlayer2;
import com.beldedor.playablead.util.HashUtil;

import java.lang.ref.WeakReference;

public final class BeldedorPlayableActivity extends Activity {

  private PlayableAdModel adModel;
  private PlayableSceneLayer playableView;

  /**
   * Read just before the ad's orientation is requested, and restored in close.
   */
  private int originalOrientation;
  private int playOrientation;

  /**
   * Restored by showSystemUi on KitKat and later.
   */
  private int systemUiVisibility;
  /**
   * Set in onPause, so onResume resumes the layer only after a pause.
   */
  private boolean viewPaused;
  /**
   * True only when onPause stopped the player. onResume restarts the player and clears the flag.
   */
  private boolean wasPlaying;
  /**
   * Set by ActivityHandler from the reward message, and by onKeyUp on the last scene.
   */
  boolean rewarded;

  private ScenePlayer<ExoPlayer> player;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // setupViews creates player and playableView, so it must run before startPlayback.
    setupViews();
    startPlayback();
  }

  @Override
  protected void onResume() {
    super.onResume();

    hideSystemUi();
    playableView.setKeepScreenOn(true);

    if (wasPlaying) {
      player.start();
      wasPlaying = false;
    }

    if (viewPaused) {
      playableView.resume();
      viewPaused = false;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    viewPaused = true;

    playableView.setKeepScreenOn(false);
    playableView.pause();

    // wasPlaying is set only on this branch, so onResume restarts playback only when this pause
    // stopped it.
    if (player.getPlayer() != null && player.getPlayer().E()) {
      player.stop();
      wasPlaying = true;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    close();
  }

  private void setupViews() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    Bundle bundle = getIntent().getBundleExtra("playableModelBundle");
    adModel = bundle.getParcelable("playableModel");

    player = new ScenePlayer2(this, adModel);
    playableView = new PlayableSceneLayer(this, player, new ActivityHandler(this), adModel);
    playOrientation = adModel.orientation;

    RelativeLayout container = new RelativeLayout(this);
    container.setLayoutParams(
        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    container.addView(playableView);

    playableView.setupViews();

    // The cast relies on the view holding RelativeLayout params. addView into container supplies
    // these when the view has none.
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) playableView.getLayoutParams();
    layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

    // Fits the view to aspectRatio inside an sWidth by sHeight box. Landscape uses the
    // reciprocal ratio and swaps the screen sides.
    if (adModel.version == 2) {
      float aspectRatio = 0;
      int sWidth = 0;
      int sHeight = 0;
      if (playOrientation == Configuration.ORIENTATION_PORTRAIT) {
        aspectRatio = (float) adModel.videoRatio;
        sWidth = (int) (getResources().getDisplayMetrics().widthPixels * adModel.screenWidthRatio);
        sHeight = (int) (getResources().getDisplayMetrics().heightPixels * adModel.screenHeightRatio);
      } else {
        // Example: videoRatio 0.5 in landscape gives aspectRatio 2.
        aspectRatio = 1 / (float) adModel.videoRatio;
        sWidth = (int) (getResources().getDisplayMetrics().heightPixels * adModel.screenWidthRatio);
        sHeight = (int) (getResources().getDisplayMetrics().widthPixels * adModel.screenHeightRatio);
      }

      int nWidth = 0;
      int nHeight = 0;
      // Positive when the target is wider than the box, so width is the limit. A portrait box of
      // 1000 by 1500 with videoRatio 1 gives 0.5, so the view is 1000 by 1000. With videoRatio
      // 0.5 it gives -0.25, so the height is 1500 and the width 750.
      float scaling = aspectRatio / (sWidth / (float) sHeight) - 1;
      // At exactly 0 the ratios match, and the else branch gives the full box.
      if (scaling > 0) {
        nWidth = sWidth;
        // The casts truncate, so a side can be up to a pixel short of the exact ratio.
        nHeight = (int) (nWidth / aspectRatio);
      } else {
        nHeight = sHeight;
        nWidth = (int) (nHeight * aspectRatio);
      }
      layoutParams.width = nWidth;
      layoutParams.height = nHeight;
    }

    // Set for every version, so non-version-2 ads keep their size and still get the centering
    // rule.
    playableView.setLayoutParams(layoutParams);

    setContentView(container);
  }

  private void startPlayback() {
    // prepare builds the source before start sets play-when-ready and begins the progress poll.
    player.prepare();
    player.start();
    // Saved before any change so close can restore them.
    systemUiVisibility = getWindow().getDecorView().getSystemUiVisibility();
    hideSystemUi();
    playableView.setKeepScreenOn(true);

    originalOrientation = getRequestedOrientation();

    // Only the portrait and landscape values are applied. Any other playOrientation leaves the
    // requested orientation as it was.
    if (originalOrientation != playOrientation) {
      if (playOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      } else if (playOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      }
    }
    sendPlayedEvent();
  }

  @Override
  public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
    //禁用backKey
    if (playableView.isLastScene()) {
      rewarded = true;
      return super.onKeyUp(keyCode, event);
    }
    return true;
  }

  public void release() {
    player.release();
    playableView.setKeepScreenOn(false);
    if (playableView != null) {
      playableView.release();
    }
  }

  /**
   * Bound to the main looper, so messages run on the UI thread. The weak reference lets the
   * activity be collected while messages wait.
   */
  private static final class ActivityHandler extends Handler {

    private WeakReference<BeldedorPlayableActivity> activityRef;

    private ActivityHandler(final BeldedorPlayableActivity activity) {
      super(Looper.getMainLooper());
      activityRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      if (activityRef == null) {
        return;
      }

      BeldedorPlayableActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }

      // Codes: 2 finishes, 4 reports a click, 1 records the reward and finishes, and 5 notifies
      // the manager that the ad is playing. Both finishing cases clear the reference, so any later
      // message returns at the null check.
      switch (msg.what) {
        case 2:
          activity.finish();
          activityRef.clear();
          activityRef = null;
          break;
        case 4:
          activity.sendClickEvent();
          break;
        case 1:
          // Boolean.valueOf ignores case, so an obj whose text is "TRUE" gives true. A null obj or
          // any other text gives false.
          boolean rewarded = msg.obj == null ? false : Boolean.valueOf(msg.obj.toString());
          activity.rewarded = rewarded;
          activity.onRewardResult(rewarded);
          activity.finish();
          activityRef.clear();
          activityRef = null;
          break;
        case 5:
          PlayableAdManager2.getInstance().notifyPlaying(activity.adModel.placementId);
          break;
        default:
          break;
      }
    }

  }

  /**
   * The bucket hash must equal the one ScenePlayer2 uses for the cache directory.
   */
  private void close() {
    sendCloseEvent();
    String bucket = HashUtil.md5(adModel.cacheKey +
        adModel.name);
    PlayableAdManager2.getInstance().decrementRetry(bucket);

    showSystemUi();
    setRequestedOrientation(originalOrientation);
    release();
  }

  /**
   * Immersive sticky exists from KitKat on, so older versions only hide the bars.
   */
  private void hideSystemUi() {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      View decorView = getWindow().getDecorView();
      int uiOptions =
          View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
      decorView.setSystemUiVisibility(uiOptions);
    }
  }

  private void showSystemUi() {
    // Before KitKat the flags are cleared instead of restoring the saved value.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      getWindow().getDecorView().setSystemUiVisibility(View.VISIBLE);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      getWindow().getDecorView().setSystemUiVisibility(systemUiVisibility);
    }
  }

  /**
   * A false result sends the no-reward event with a fixed reason.
   */
  private void onRewardResult(boolean rewarded) {
    if (rewarded) {
      sendRewardEvent();
    } else {
      sendNoRewardEvent("试玩时间不够!");
    }
  }

  /**
   * Every event is a Bundle whose eventAction names it, dispatched for this ad's placementId.
   */
  private void sendCloseEvent() {
    Bundle bundle = new Bundle();
    bundle.putString("eventAction", "com.beldedor.playableads.close");
    PlayableAdManager2.getInstance().dispatchEvent(adModel.placementId, bundle);
  }

  private void sendRewardEvent() {
    Bundle bundle = new Bundle();
    bundle.putString("eventAction", "com.beldedor.playableads.reward");
    PlayableAdManager2.getInstance().dispatchEvent(adModel.placementId, bundle);
  }

  private void sendNoRewardEvent(final String message) {
    Bundle bundle = new Bundle();
    bundle.putString("eventAction", "com.beldedor.playableads.noReward");
    bundle.putString("reason", message);
    PlayableAdManager2.getInstance().dispatchEvent(adModel.placementId, bundle);
  }

  private void sendPlayedEvent() {
    Bundle bundle = new Bundle();
    bundle.putString("eventAction", "com.beldedor.playableads.played");
    PlayableAdManager2.getInstance().dispatchEvent(adModel.placementId, bundle);
  }

  private void sendClickEvent() {
    // On the last scene a click is reported as interstitial, otherwise as playing.
    String sceneType = playableView.isLastScene() ? "interstitial" : "playing";
    Bundle bundle = new Bundle();
    bundle.putString("eventAction", "com.beldedor.playableads.clicked");
    bundle.putString("status", sceneType);
    PlayableAdManager2.getInstance().dispatchEvent(adModel.placementId, bundle);
  }


}
