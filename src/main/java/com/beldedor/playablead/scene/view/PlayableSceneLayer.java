/*
 * Plays a multi-scene playable ad over a shared video player. Each scene matches a position in the
 * player's media. When playback ends or the position jumps, the layer moves to the scene a tap
 * chose or else to the current scene's next value. The constructor stores the model and a hash
 * used to find cached files. setupViews must run once the layer has a RelativeLayout parent, and
 * the first onPreDraw records the size, starts the player and loads the first scene. A countdown
 * timer controls when the close button appears and, when it finishes, jumps to the last scene.
 * Close, click and end events go to the owner as handler messages, and release tears everything
 * down.
 */
package com.beldedor.playablead.scene.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldedor.ads.tool.Helper;
import com.beldedor.playablead.cache.PlayableAdManager2;
import com.beldedor.playablead.cache.StoragePaths;
import com.beldedor.playablead.exoplayer2.ExoPlaybackException;
import com.beldedor.playablead.exoplayer2.ExoPlayer;
import com.beldedor.playablead.exoplayer2.PlaybackParameters;
import com.beldedor.playablead.exoplayer2.Timeline;
import com.beldedor.playablead.exoplayer2.source.TrackGroupArray;
import com.beldedor.playablead.exoplayer2.trackselection.TrackSelectionArray;
import com.beldedor.playablead.request.EventRecorder;
import com.beldedor.playablead.scene.models.BannerModel;
import com.beldedor.playablead.scene.models.DrawnModel;
import com.beldedor.playablead.scene.models.GestureModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.models.SceneModel;
import com.beldedor.playablead.scene.models.TouchableAreaModel;
import com.beldedor.playablead.scene.player.ScenePlayer;
import com.beldedor.playablead.util.HashUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to its own pre-draw so it starts only once it has a size, and to the player's events so
 * it can advance scenes.
 */
final class PlayableSceneLayer extends RelativeLayout implements ViewTreeObserver.OnPreDrawListener, ExoPlayer.EventListener {

    /**
     * Receives the numbered messages sent on close, click and end of the ad; what they do is up to
     * the receiver.
     */
    private Handler handler;
    /**
     * Holds only the current scene's drawn images and touch areas, so clearSceneViews can empty it
     * without touching the video, WebView, banners or buttons.
     */
    private RelativeLayout sceneContainer;
    private ArrayList<WeakReference<Bitmap>> bitmaps = new ArrayList<>();

    /**
     * Measured size of the layer, zero until the first onPreDraw; scene coordinates are fractions
     * that are multiplied by these.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Seconds left before the countdown jumps to the last scene; starts at adModel.duration and
     * each tick lowers it by one.
     */
    private int timerSeconds;
    /**
     * Seconds left before the close button replaces the countdown label; starts at adModel.delay
     * and is kept across pause so resume can go on from it.
     */
    private int countdownSeconds;

    private ImageView closeButton;
    private ImageView muteButton;
    private TextView countdownLabel;
    private PlayableAdModel adModel;
    private SceneModel currentScene;
    /**
     * Scene chosen by a gesture; at the next end of playback or position jump, advanceScene loads
     * it in preference to currentScene.next.
     */
    private SceneModel pendingScene;
    private MediaPlayer sceneAudioPlayer;
    private MediaPlayer backgroundPlayer;
    /**
     * Shared with the owner and set to null by release, which resume checks before restarting
     * audio.
     */
    private volatile ScenePlayer<ExoPlayer> player;
    /**
     * Set before the first close message, so later close taps send nothing more.
     */
    private boolean closed;
    /**
     * Set once the last scene loads, which lets mode 1 close without the exit dialog.
     */
    private boolean finished;
    /**
     * Guards message 5 so it is sent once, whether advanceScene or showLastScene gets there first.
     */
    private boolean endReported;
    /**
     * Click URLs, the manager notice and message 4 go out only once; later clicks only reopen the
     * landing page.
     */
    private boolean clickHandled;
    /**
     * Records that the exit dialog stopped the video, so Cancel restarts it only in that case.
     */
    private boolean pausedByExit;
    private SceneCountdown timer;
    private WebView webView;
    /**
     * Elapsed-realtime of the first pre-draw; onCloseClicked measures the seconds since then
     * against adModel.reward.
     */
    private long startTime;
    /**
     * Volume that toggleMute restores when unmuting; updateMuteIcon sets it to 5 only while it is
     * 0 and the music stream is silent.
     */
    private int savedVolume;
    private int currentVolume;
    private View exitView;
    /**
     * MD5 of cacheKey plus name; names the folder under the resource path that holds this ad's
     * images, audio and html.
     */
    private String bucket;
    private View infoView;
    /**
     * Built on the first scene load. These views are added straight to the layer, not to
     * sceneContainer, so they outlive scene changes and only their visibility is switched.
     */
    private List<View> bannerViews;

    /**
     * Takes the player from the caller; its video view is attached later in setupViews, not here.
     */
    public PlayableSceneLayer(Context context, ScenePlayer<ExoPlayer> scenePlayer, Handler handler, PlayableAdModel adModel) {
        super(context);
        this.adModel = adModel;

        // The id must be set before the buttons are added, because outside mode 1 they are placed
        // in the parent relative to this id.
        setId(Helper.getResId(context, "id", "playable_scene_layer"));

        bucket = HashUtil.md5(adModel.cacheKey + adModel.name);
        this.handler = handler;
        this.countdownSeconds = adModel.delay;
        this.timerSeconds = adModel.duration;
        this.player = scenePlayer;
        // Created now but added in setupViews, after the WebView and the video, so it draws above
        // both.
        this.sceneContainer = new RelativeLayout(context);
    }

    /**
     * Adds children from bottom to top: WebView, video, scene container, then close, mute and
     * countdown. The close button must exist before addCountdownLabel, which reads its layout
     * params. Outside mode 1 the buttons go into the parent, so the layer must already be attached
     * to a RelativeLayout.
     */
    public void setupViews() {
        addHtmlViews(getContext());//html层放置在最底层
        attachScenePlayer();
        addView(sceneContainer);
        addCloseButton(getContext());
        addMuteButton(getContext());
        addCountdownLabel(getContext());
        // Scene loading waits for the first pre-draw, so that viewWidth and viewHeight are known
        // when models are laid out.
        getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Cancels the timer rather than pausing it; the seconds left stay in timerSeconds and
     * countdownSeconds for resume to use. The video player is not touched here.
     */
    public void pause() {
        if (timer != null) {
            timer.release();
        }
        if (backgroundPlayer != null) {
            backgroundPlayer.pause();
        }
        if (sceneAudioPlayer != null) {
            sceneAudioPlayer.pause();
        }
    }

    public void resume() {
        // A cancelled CountDownTimer cannot be resumed, so a fresh one is built from the seconds
        // left. When timerSeconds is 0, as after the last scene has loaded, no timer starts.
        if (timerSeconds > 0) {
            timer = new SceneCountdown(this, timerSeconds * 1000, 1000);
            timer.start();
        }

        // After release the player is null, so the audio is not restarted.
        if (player == null) {
            return;
        }

        // Background audio restarts only if the current scene asks for it.
        if (backgroundPlayer != null && currentScene.backgroundAudioOn) {
            backgroundPlayer.start();
        }

        if (sceneAudioPlayer != null) {
            sceneAudioPlayer.start();
        }
    }

    //移除定时器，player等资源
    public void release() {
        // The pre-draw listener is removed first, so a later draw cannot start playback again.
        getViewTreeObserver().removeOnPreDrawListener(this);

        if (timer != null) {
            timer.release();
        }

        // Views drop their bitmaps before the bitmaps are recycled, so no ImageView is left
        // pointing at a recycled bitmap.
        clearSceneViews();
        recycleBitmaps();
        releaseMediaPlayers();//释放音频
        // The listener is removed before stopping, so later player events no longer reach this
        // layer.
        if (player != null) {
            player.getPlayer().removeListener(this);
            player.stop();
            player = null;
        }
    }

    /**
     * A view can have only one parent, so the shared video view is removed from any earlier parent
     * before it is added here. After addView it has RelativeLayout params, so the cast holds, and
     * it is then centred.
     */
    private void attachScenePlayer() {
        if (player.getVideoView() != null && player.getVideoView().getParent() != null) {
            ((ViewGroup) player.getVideoView().getParent()).removeView(player.getVideoView());
        }
        addView(player.getVideoView());
        RelativeLayout.LayoutParams videoLp = (LayoutParams) player.getVideoView().getLayoutParams();
        videoLp.addRule(CENTER_IN_PARENT);
        player.getVideoView().setLayoutParams(videoLp);
    }

    /**
     * Mode 1 puts the button inside the layer at the bottom left. Other modes put it in the
     * parent, just above the layer's left edge, found through the layer's id. Its size reuses the
     * close button dimensions. updateMuteIcon then picks the icon from the current stream volume.
     */
    private void addMuteButton(final Context context) {
        muteButton = new ImageView(context);
        muteButton.setImageResource(Helper.getResId(context, "drawable", "playable_ad_mute"));
        muteButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        RelativeLayout.LayoutParams layoutParams = null;
        if (adModel.displayMode == 1) {
            addView(muteButton);

            //靠父view左下角对齐，上边距和右边距为12dp
            layoutParams = (RelativeLayout.LayoutParams) muteButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            int margin = context.getResources().getDimensionPixelOffset(Helper.getResId(context, "dimen", "playable_ad_12dp"));
            layoutParams.setMargins(0, margin, margin, 0);

        } else {
            ((ViewGroup) getParent()).addView(muteButton);

            //muteButton的左边缘与PlayableSceneLayer的左边缘对齐，并
            //且位于PlayableSceneLayer之上，偏移量为10dp
            layoutParams = (LayoutParams) muteButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, getId());
            layoutParams.addRule(RelativeLayout.ABOVE, getId());
            int margin = context.getResources().getDimensionPixelOffset(Helper.getResId(context, "dimen", "playable_ad_10dp"));
            layoutParams.setMargins(0, 0, 0, margin);
        }

        layoutParams.width = context.getResources().getDimensionPixelOffset(Helper.getResId(context, "dimen", "playable_ad_scene_close_btn_width"));
        layoutParams.height = context.getResources().getDimensionPixelOffset(Helper.getResId(context, "dimen", "playable_ad_scene_close_btn_height"));
        muteButton.setLayoutParams(layoutParams);

        muteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMute(context);
            }
        });
        updateMuteIcon(context);
    }

    /**
     * Mode 1 pins the button to the right inside the layer. Other modes put it in the parent above
     * the layer's right edge. It starts hidden; the countdown, or a return to the first scene,
     * shows it.
     */
    private void addCloseButton(Context context) {
        closeButton = new ImageView(context);

        RelativeLayout.LayoutParams layoutParams = null;
        if (adModel.displayMode == 1) {
            addView(closeButton);

            //水平方向朝右对齐
            layoutParams = (LayoutParams) closeButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        } else {
            //closeButton的右边缘与PlayableSceneLayer的右边缘对齐，并
            //且位于PlayableSceneLayer之上，偏移量为10dp
            ((RelativeLayout) getParent()).addView(closeButton);

            layoutParams = (LayoutParams) closeButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, getId());
            layoutParams.addRule(RelativeLayout.ABOVE, getId());
            int margin = context.getResources().getDimensionPixelOffset(Helper.getResId(context, "dimen", "playable_ad_10dp"));
            layoutParams.setMargins(0, 0, 0, margin);
        }
        layoutParams.width = context.getResources().getDimensionPixelOffset(Helper.getResId(context, "dimen", "playable_ad_scene_close_btn_width"));
        layoutParams.height = context.getResources().getDimensionPixelOffset(Helper.getResId(context, "dimen", "playable_ad_scene_close_btn_height"));
        closeButton.setImageResource(Helper.getResId(context, "drawable", "playable_ad_close"));
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        closeButton.setLayoutParams(layoutParams);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClicked();
            }
        });
        closeButton.setVisibility(GONE);
    }

    /**
     * Takes the close button's layout params object, so the label and the button share one params
     * instance and sit in the same corner. In mode 1 the label gets a circle background inside the
     * layer. The label stays visible until countdownSeconds reaches 0.
     */
    private void addCountdownLabel(Context context) {
        countdownLabel = new TextView(context);

        RelativeLayout.LayoutParams layoutParams = null;
        if (adModel.displayMode == 1) {
            countdownLabel.setBackgroundResource(Helper.getResId(context, "drawable", "playable_ad_only_circle"));
            addView(countdownLabel);

            layoutParams = (LayoutParams) closeButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            ((RelativeLayout) getParent()).addView(countdownLabel);

            layoutParams = (LayoutParams) closeButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, getId());
            layoutParams.addRule(RelativeLayout.ABOVE, getId());
            int margin = context.getResources().getDimensionPixelOffset(Helper.getResId(context, "dimen", "playable_ad_10dp"));
            layoutParams.setMargins(0, 0, 0, margin);
        }

        countdownLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        countdownLabel.setTextColor(ContextCompat.getColor(context, Helper.getResId(context, "color", "playable_ad_white")));
        countdownLabel.setGravity(Gravity.CENTER);
        countdownLabel.setLayoutParams(layoutParams);
    }

    /**
     * Switches the system-wide music stream between 0 and savedVolume, then rereads it for the
     * icon. Example: volume 0 with savedVolume 5 sets the stream to 5, and a second tap sets it
     * back to 0.
     */
    private void toggleMute(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (currentVolume == 0) {
            currentVolume = savedVolume;
        } else {
            currentVolume = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        updateMuteIcon(context);
    }

    private void updateMuteIcon(Context context) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (savedVolume == 0 && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {//首次且是静音，则记录5
            savedVolume = 5;
        }
        // currentVolume is read back from the stream rather than taken from toggleMute, so the
        // icon follows the volume the stream actually has.
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (currentVolume == 0) {
            muteButton.setImageResource(Helper.getResId(context, "drawable", "playable_ad_mute"));
        } else {
            muteButton.setImageResource(Helper.getResId(context, "drawable", "playable_ad_soundon"));
        }
    }

    /**
     * Inflates the info panel once and adds it over the whole layer; later calls only show it
     * again. Its confirm button hides it.
     */
    private void showPrivacyInfo(Context context) {
        if (infoView == null) {
            // The context must be an Activity for this cast to succeed.
            infoView = ((Activity) context).getLayoutInflater().inflate(Helper.getResId(context, "layout", "playable_ad_info_layout"), null);
            infoView.findViewById(Helper.getResId(context, "id", "confirm")).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    infoView.setVisibility(GONE);
                }
            });

            TextView content = infoView.findViewById(Helper.getResId(context, "id", "content"));
            String s = content.getText().toString();
            String find = "Privacy Policy";
            int len = find.length();
            int start = s.indexOf(find);
            SpannableString spanned = new SpannableString(content.getText());
            // Colours the text before the first "Privacy Policy" black, the phrase blue and the
            // rest black. Example: for "See Privacy Policy." start is 4 and len is 14, so 0–4 is
            // black, 4–18 is blue and 18–19 is black.
            spanned.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, Helper.getResId(context, "color", "playable_ad_black"))), 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanned.setSpan(new ForegroundColorSpan(Color.BLUE), start, start + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spanned.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, Helper.getResId(context, "color", "playable_ad_black"))), start + len, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            content.setText(spanned);
            content.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = "http://www.adsdk.example/policy";
                    Uri uri = Uri.parse(link);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    // The page opens only when some activity can handle the intent, so a device
                    // with no browser does not throw.
                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(intent);
                    }
                }
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            infoView.setLayoutParams(lp);

            addView(infoView);
        } else {
            infoView.setVisibility(VISIBLE);
        }
    }

    /**
     * Stops the video only if it is playing and remembers that, then pauses the timer and audio.
     * The dialog is built once and reused. Cancel restarts the video only if this method stopped
     * it, then calls resume, which builds a new timer from the seconds left. Close sends message 1
     * with false, once.
     */
    private void showExitDialog(Context context) {
        if (player.isPlaying()) {
            pausedByExit = true;
            player.stop();
        }
        pause();
        if (exitView == null) {
            exitView = ((Activity) context).getLayoutInflater().inflate(Helper.getResId(context, "layout", "playable_ad_exit_layout"), null);
            exitView.findViewById(Helper.getResId(context, "id", "cancel")).setOnClickListener(new OnClickListener() {//取消退出广告
                @Override
                public void onClick(View v) {
                    if (pausedByExit) {
                        player.start();
                        pausedByExit = false;
                    }
                    resume();//resume之前会pause
                    exitView.setVisibility(GONE);
                }
            });
            exitView.findViewById(Helper.getResId(context, "id", "close")).setOnClickListener(new OnClickListener() { //确定退出广告
                @Override
                public void onClick(View v) {
                    if (!closed) {
                        closed = true;
                        handler.obtainMessage(1, false).sendToTarget();
                    }
                }
            });

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            exitView.setLayoutParams(lp);

            addView(exitView);
        } else {
            exitView.setVisibility(VISIBLE);
        }
    }

    /**
     * Banner drawn items and touch areas are passed this layer as parent, so they are not removed
     * by clearSceneViews. With no banner the list stays empty, which still marks the banner as
     * built.
     */
    private void createBannerViews() {
        bannerViews = new ArrayList<>();
        BannerModel bannerModel = adModel.banner;

        if (bannerModel == null) {
            return;
        }

        if (bannerModel.drawnItems != null) {
            for (int i = 0; i < bannerModel.drawnItems.size(); i++) {
                View view = layoutDrawnModel(this, bannerModel.drawnItems.get(i));
                view.setVisibility(VISIBLE);
                bannerViews.add(view);
            }
        }

        if (bannerModel.touchableAreas != null) {
            for (int i = 0; i < bannerModel.touchableAreas.size(); i++) {
                View view = createTouchArea(this, bannerModel.touchableAreas.get(i));
                view.setVisibility(VISIBLE);
                bannerViews.add(view);
            }
        }

    }

    /**
     * Recycles each bitmap that is still reachable and not yet recycled, skipping entries already
     * collected, then empties the list.
     */
    private void recycleBitmaps() {
        for (int i = 0; i < bitmaps.size(); i++) {
            WeakReference<Bitmap> ref = bitmaps.get(i);
            if (ref != null && ref.get() != null) {
                Bitmap bitmap = ref.get();
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        bitmaps.clear();
    }

    /**
     * Called when playback ends or the position jumps. It first reports the end once if the last
     * scene is showing. It then loads a scene a gesture chose, if any; otherwise it follows
     * currentScene.next. Example: next 3 with a scene of id 3 loads that scene, while next 7 with
     * no such scene falls back to the last scene.
     */
    private void advanceScene() {
        if (isLastScene() && !endReported) {
            endReported = true;
            handler.obtainMessage(5).sendToTarget();
        }
        if (currentScene == null) {
            return;
        }

        if (pendingScene != null) {// 点击事件会优先执行
            currentScene = pendingScene;
            loadCurrentScene();
            // pendingScene is cleared only after loading, so it is used for exactly one advance.
            pendingScene = null;
            return;
        }

        int sceneId = currentScene.next;
        switch (sceneId) {
            case -1://广告跳转到落地页
                openClickUrl(getContext());
                break;
            case -2://结束任务
                onCloseClicked();
                break;
            case -3://空交互，什么都不执行
                break;
            default://正常scene跳转
                currentScene = findSceneById(sceneId);//切换到下一个场景
                if (currentScene != null) {
                    loadCurrentScene();
                } else {
                    // 场景切换失败
                    showLastScene();
                }
                break;
        }
    }

    /**
     * Linear search by id that returns the first match, or null so that callers can fall back.
     */
    private SceneModel findSceneById(int sceneId) {
        for (int i = 0; i < adModel.scenes.size(); i++) {
            SceneModel model = adModel.scenes.get(i);
            if (model.id == sceneId) {
                return model;
            }
        }
        return null;
    }

    /**
     * Timers are updated first, then the old bitmaps and views are cleared before the new scene's
     * audio, drawn images and then touch areas are added. Because touch areas are added after the
     * images, they lie above them and get touches first.
     */
    private void loadCurrentScene() {
        if (currentScene == null) {
            return;
        }

        showPlayerView();
        updateSceneTimers();
        recycleBitmaps();
        clearSceneViews();
        playSceneAudio();
        playBackgroundAudio();
        addDrawnModels(sceneContainer);
        addOverlayModels(sceneContainer);
        updateBannerVisibility();
        //bringToFront同级别view排队,因此要按照叠放次序从下到上调用bringToFront.
        muteButton.bringToFront();
        closeButton.bringToFront();
        countdownLabel.bringToFront();
    }

    private void showPlayerView() {
        player.getVideoView().setVisibility(VISIBLE);
    }

    /**
     * On the first scene the timer starts once; coming back to the first scene later leaves the
     * timer running and shows the close button. On the last scene both counters are set to zero so
     * resume starts no new timer, the close controls are hidden and the video stops.
     */
    private void updateSceneTimers() {

        if (isFirstScene()) {
            if (timer == null) {
                timer = new SceneCountdown(this, timerSeconds * 1000, 1000);
                timer.start();
            } else {
                closeButton.setVisibility(VISIBLE);
            }
        }

        if (isLastScene()) {
            if (timer != null) {
                //停止倒计时
                timerSeconds = 0;
                countdownSeconds = 0;
                timer.release();
            }

            finished = true;
            closeButton.setVisibility(GONE);
            countdownLabel.setVisibility(GONE);
            if (player != null) {
                player.stop();
            }
        }
    }

    /**
     * The background track is created once from adModel.audio, and after that it is only paused or
     * restarted according to each scene's backgroundAudioOn. Exceptions from the player are caught
     * and dropped.
     */
    private void playBackgroundAudio() {
        if (currentScene.backgroundAudioOn) {
            try {
                if (backgroundPlayer == null) {
                    backgroundPlayer = createMediaPlayer(adModel.audio.path, adModel.audio.loop == 1);
                } else if (!backgroundPlayer.isPlaying()) {
                    backgroundPlayer.start();
                }
            } catch (Exception e) {
            }
        } else {//暂停
            try {
                if (backgroundPlayer != null && backgroundPlayer.isPlaying()) {
                    backgroundPlayer.pause();
                }
            } catch (Exception e) {
            }

        }
    }

    /**
     * Releases both audio players, skipping any that were never created.
     */
    private void releaseMediaPlayers() {
        if (backgroundPlayer != null) {
            backgroundPlayer.release();
        }

        if (sceneAudioPlayer != null) {
            sceneAudioPlayer.release();
        }
    }

    /**
     * Each scene gets its own player, created and started by createMediaPlayer with the scene's
     * own loop flag.
     */
    private void playSceneAudio() {
        if (sceneAudioPlayer != null) {
            try {
                if (sceneAudioPlayer.isPlaying()) {
                    sceneAudioPlayer.stop();
                }
                sceneAudioPlayer.release();
            } catch (Exception e) {
            }
        }
        // The previous scene's audio is always released first. A scene without audio leaves
        // sceneAudioPlayer null.
        sceneAudioPlayer = createMediaPlayer(currentScene.audio, currentScene.loop);
    }

    /**
     * Resolves the name inside this ad's bucket folder and starts it at once on the music stream.
     * Example: the name a.mp3 becomes the folder path returned for the bucket plus a separator and
     * a.mp3. An empty name returns null without touching the disk.
     */
    private MediaPlayer createMediaPlayer(String audio, boolean looping) {
        MediaPlayer mediaPlayer = null;
        if (!TextUtils.isEmpty(audio)) {
            String dirPath = StoragePaths.getResourcePath(getContext(), bucket);
            String soundPath = dirPath + File.separator + audio;
            File soundFile = new File(soundPath);
            // Missing or empty files, and files that fail to prepare, yield null instead of a player.
            if (soundFile.exists() && soundFile.length() > 0) {
                mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(soundPath);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepare();
                    mediaPlayer.setLooping(looping);
                    mediaPlayer.start();
                } catch (IOException e) {
                    e.printStackTrace();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
        return mediaPlayer;
    }

    /**
     * Only sceneContainer is emptied; banners, the WebView, the video and the buttons stay in
     * place.
     */
    private void clearSceneViews() {
        if (sceneContainer != null) {
            // Each child's bitmap and touch listener are cleared as it is removed, last first, so
            // removing one shifts none that is still to come.
            for (int i = sceneContainer.getChildCount() - 1; i >= 0; i--) {
                View image = sceneContainer.getChildAt(i);
                if (image instanceof ImageView) {
                    ((ImageView) image).setImageBitmap(null);
                }
                image.setOnTouchListener(null);
                ((ViewGroup) image.getParent()).removeView(image);
            }
            sceneContainer.removeAllViews();
        }
    }

    /**
     * Builds the banner views on first use, then shows all of them or hides all of them according
     * to the current scene's showBanner.
     */
    private void updateBannerVisibility() {
        if (bannerViews == null) {
            createBannerViews();
        }
        for (int i = 0; i < bannerViews.size(); i++) {
            View view = bannerViews.get(i);
            if (currentScene.showBanner) {
                view.setVisibility(VISIBLE);
            } else {
                view.setVisibility(GONE);
            }
        }
    }

    /**
     * Lays out each drawn item of the current scene in list order, so later items draw above
     * earlier ones.
     */
    private void addDrawnModels(ViewGroup parent) {
        if (currentScene.drawnItems != null) {
            for (int i = 0; i < currentScene.drawnItems.size(); i++) {
                layoutDrawnModel(parent, currentScene.drawnItems.get(i));
            }
        }
    }

    /**
     * Adds one touch area per model, after the drawn items, so the areas sit on top and receive
     * touches.
     */
    private void addOverlayModels(ViewGroup parent) {
        if (currentScene.touchableAreas != null) {
            for (int i = 0; i < currentScene.touchableAreas.size(); i++) {
                createTouchArea(parent, currentScene.touchableAreas.get(i));
            }
        }
    }

    /**
     * Model coordinates are fractions of the layer size, and the casts drop the fraction. Example:
     * x 0.25 and w 0.5 on a 1080-pixel-wide layer give a left margin of 270 and a width of 540.
     */
    private View layoutDrawnModel(ViewGroup parent, DrawnModel model) {
        double x = model.x;
        double y = model.y;
        double width = model.w;
        double height = model.height;
        int actualWidth = (int) (width * viewWidth);
        int actualHeight = (int) (height * viewHeight);
        int left = (int) (x * viewWidth);
        int top = (int) (y * viewHeight);

        View view;
        // An html drawn reuses the single WebView made in addHtmlViews rather than creating a
        // view, so it is not added to the parent here. Its layout params are still set below. The
        // video is rewound and hidden so the page shows through. Without that WebView (html drawn
        // outside the last scene) it gets an empty image instead.
        if (TextUtils.equals(model.type, "html") && webView != null) {
            player.seekTo(0);
            player.getVideoView().setVisibility(GONE);//隐藏video
            view = webView;
        } else {
            view = createDrawnImage(getContext(), model);
            //设置Drawn对象需要add
            if (parent != null) {
                parent.addView(view);
            }
        }

        //设置（并非全部是创建）的View全部需要set Layout Param
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.width = actualWidth;
        params.height = actualHeight;
        params.setMargins(left, top, 0, 0);
        view.setLayoutParams(params);

        return view;
    }

    /**
     * scaleType 2 keeps the aspect ratio inside the box; any other value stretches the image to
     * fill it. A missing or undecodable file leaves an empty ImageView that still takes up its
     * box.
     */
    private ImageView createDrawnImage(Context context, DrawnModel model) {
        //drawn对象，创建ImageView
        ImageView imageView = new ImageView(context);
        if (!TextUtils.isEmpty(model.name)) {
            String mediaPath = StoragePaths.getResourcePath(getContext(), bucket);
            String imagePath = mediaPath + File.separator + model.name;
            if (!TextUtils.isEmpty(imagePath)) {
                Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                if (bitmap != null) {
                    if (model.scaleType == 2) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
        return imageView;
    }

    /**
     * Only the last scene is searched for html items. The WebView is added before the video, so it
     * lies beneath it and shows only when the video is hidden. Each html item creates and adds a
     * new WebView, and the field keeps only the last one.
     */
    private void addHtmlViews(Context context) {
        List<DrawnModel> list = getLastScene().drawnItems;
        for (int i = 0; list != null && i < list.size(); i++) {
            DrawnModel drawnModel = list.get(i);
            // 创建Html对象
            if (TextUtils.equals("html", drawnModel.type)) {
                webView = new WebView(context);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true blocks every navigation inside the page; only this fixed
                        // URL opens the landing page.
                        if (TextUtils.equals(url, "beldedor://playablead/click")) {
                            openClickUrl(context);
                        }
                        return true;
                    }
                });
                String mediaPath = StoragePaths.getResourcePath(getContext(), bucket);
                String htmlPath = mediaPath + File.separator + drawnModel.name;
                // Loads the cached page straight from its file path in the bucket folder.
                String html = "file:///" + htmlPath;
                webView.loadUrl(html);
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                addView(webView);
            }
        }
    }

    /**
     * Unlike drawn items, the width and height are doubled while the margins are not. Example: x
     * 0.1 and w 0.2 on a 1000-pixel-wide layer give a left margin of 100 and a width of 400.
     */
    private View createTouchArea(ViewGroup parent, TouchableAreaModel model) {
        double x = model.x;
        double y = model.y;
        double width = model.w;
        double height = model.height;
        int actualWidth = (int) (width * viewWidth * 2);
        int actualHeight = (int) (height * viewHeight * 2);
        int left = (int) (x * viewWidth);
        int top = (int) (y * viewHeight);

        ImageView touchArea = new ImageView(getContext());
        if (parent != null) {
            parent.addView(touchArea);
        }
        LayoutParams touchLp = (LayoutParams) touchArea.getLayoutParams();
        touchLp.width = actualWidth;
        touchLp.height = actualHeight;
        touchLp.setMargins(left, top, 0, 0);
        touchArea.setLayoutParams(touchLp);

        final List<GestureModel> gestures = model.gestures;
        // Asks the parent not to intercept touches, so gestures reach the touch area.
        touchArea.getParent().requestDisallowInterceptTouchEvent(true);

        touchArea.setOnTouchListener(new GestureTouchListener(getContext(), new GestureCallback() {
            @Override
            public boolean onGesture(int gestureType) {
                // Runs handleGesture for the first model whose type matches and returns its
                // result; with no match, or no gestures at all, it returns false.
                if (gestures != null && gestures.size() > 0) {
                    for (int i = 0; i < gestures.size(); i++) {
                        GestureModel model = gestures.get(i);
                        if (gestureType == model.type) {
                            return handleGesture(model);
                        }
                    }
                }
                return false;
            }
        }));
        return touchArea;
    }

    private void onCloseClicked() {
        // In mode 1, closing before the last scene is allowed only after the ad has finished or at
        // least reward seconds have passed since the first pre-draw. Otherwise the exit dialog is
        // shown. The close message is sent once, guarded by closed.
        if (adModel.displayMode == 1) {
            if (currentScene != null && currentScene.id != getLastScene().id) {
                long currentTime = SystemClock.elapsedRealtime();
                long duration = (currentTime - startTime) / 1000;
                boolean timeUp = duration >= adModel.reward;
                if (!finished && !timeUp) {
                    showExitDialog(getContext());
                    return;
                }
            }
            if (!closed) {
                closed = true;
                //通知关闭
                handler.obtainMessage(1, true).sendToTarget();
            }
        } else if (adModel.displayMode == 2) {
            if (!closed) {
                closed = true;
                handler.obtainMessage(2, true).sendToTarget();
            }
        }
    }

    /**
     * Returns false for the landing-page and privacy actions and true otherwise. For a scene id,
     * it stores pendingScene and seeks the player to that scene's index, so the resulting position
     * jump makes advanceScene load it. An id with no scene calls advanceScene directly. Exceptions
     * during the seek are caught.
     */
    private boolean handleGesture(GestureModel model) {
        int sceneId = model.next;
        switch (sceneId) {
            case -1://广告跳转到落地页
                openClickUrl(getContext());
                return false;
            case -2://结束任务
                onCloseClicked();
                break;
            case -3://空交互，什么都不执行
                return true;
            case -4://跳转隐私权限页面
                showPrivacyInfo(getContext());
                return false;
            default://正常scene跳转
                try {
                    if (currentScene == null) {
                        return true;
                    }
                    int nextIndex = indexOfScene(model.next);
                    pendingScene = findSceneById(model.next);
                    // Only a jump to the first scene's id triggers notifyFinished for this
                    // placement.
                    if (pendingScene != null && pendingScene.id == adModel.scenes.get(0).id) {
                        PlayableAdManager2.getInstance().notifyFinished(adModel.placementId);//模拟结束
                    }
                    if (nextIndex != -1) {
                        // Starts the player first when E() reports false, then seeks, so the seek
                        // acts on a started player.
                        if (player.getPlayer() != null && !player.getPlayer().E()) {
                            player.start();
                        }
                        player.seekTo(nextIndex);
                    } else {// 场景切换失败
                        advanceScene();
                    }
                } catch (Exception e) {
                    //prevent seek to exception
                }
                break;
        }
        return true;
    }

    /**
     * The first call sends each click URL, notifies the manager (resumed on the last scene, paused
     * otherwise) and sends message 4. Every call then opens the landing page if an activity can
     * handle it. Without a landing URL nothing happens, and all exceptions are dropped.
     */
    private void openClickUrl(Context context) {
        try {
            if (!TextUtils.isEmpty(adModel.landingUrl)) {
                if (!clickHandled) {
                    clickHandled = true;
                    //上报点击
                    for (int i = 0; i < (adModel.clickUrls != null ? adModel.clickUrls.size() : 0); i++) {
                        String clickUrl = adModel.clickUrls.get(i);
                        EventRecorder.getInstance().newRequest(clickUrl).send();
                    }
                    if (isLastScene()) {
                        PlayableAdManager2.getInstance().notifyResumed(adModel.placementId);//模拟完成
                    } else {
                        PlayableAdManager2.getInstance().notifyPaused(adModel.placementId);//模拟点击
                    }
                    handler.obtainMessage(4).sendToTarget();
                }

                Uri uri = Uri.parse(adModel.landingUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                if (intent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {

        }

    }

    /**
     * Used when the timer finishes or a next id matches no scene. It reports the end once, then
     * loads the last scene, which stops the video and hides the close controls.
     */
    private void showLastScene() {
        if (!endReported) {
            endReported = true;
            handler.obtainMessage(5).sendToTarget();
        }
        currentScene = getLastScene();//播放最后一个scene
        loadCurrentScene();
    }

    /**
     * scenes must not be empty; with no scenes, index -1 makes get throw.
     */
    private SceneModel getLastScene() {
        int lastIndex = adModel.scenes.size() - 1;
        return adModel.scenes.get(lastIndex);
    }

    private SceneModel getFirstScene() {
        return adModel.scenes.get(0);
    }

    /**
     * The returned position is what handleGesture passes to player.seekTo, so scene order in the
     * list must match the order of the player's media.
     */
    private int indexOfScene(int sceneId) {
        for (int i = 0; i < adModel.scenes.size(); i++) {
            SceneModel model = adModel.scenes.get(i);
            if (model.id == sceneId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Unlike isLastScene it does not check for null, so it may only be called after currentScene
     * has been set.
     */
    boolean isFirstScene() {
        return currentScene.id == getFirstScene().id;
    }

    boolean isLastScene() {
        return currentScene != null && currentScene.id == getLastScene().id;
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (playbackState == 4) {// 播放结束
            advanceScene();
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
    }

    /**
     * A position jump, such as the seek issued in handleGesture, also advances the scene; this is
     * how pendingScene gets loaded.
     */
    @Override
    public void onPositionDiscontinuity() {
        advanceScene();
    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

    }

    /**
     * Setup runs only while either size is still zero, so later frames skip it; returning true
     * lets every draw go ahead. If the layer measures zero in either dimension, the block runs
     * again on the next frame. After loading the first scene it sends one request per tracking
     * URL.
     */
    @Override
    public boolean onPreDraw() {
        if (viewWidth == 0 || viewHeight == 0) {
            startTime = SystemClock.elapsedRealtime();
            viewWidth = getMeasuredWidth();
            viewHeight = getMeasuredHeight();
            player.getPlayer().addListener(this);
            player.start();
            currentScene = getFirstScene();
            loadCurrentScene();

            //上报播放开始
            if(adModel.trackingUrls != null && adModel.trackingUrls.size() > 0){
                for (int i = 0; i < adModel.trackingUrls.size(); i++) {
                    //上报视频开始事件url
                    String startUrl = adModel.trackingUrls.get(i);
                    EventRecorder.getInstance().newRequest(startUrl).send();
                }
            }
        }
        return true;
    }

    /**
     * Holds the layer through a weak reference. Each tick updates both counters and the close
     * controls, and finishing jumps to the last scene.
     */
    private static final class SceneCountdown extends CountDownTimer {

        WeakReference<PlayableSceneLayer> sceneRef;

        SceneCountdown(PlayableSceneLayer scene, long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            sceneRef = new WeakReference<>(scene);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Each tick takes one second off both counters before checking. Example: a delay of 3
            // shows 2, then 1, then the close button on the third tick.
            if (sceneRef != null && sceneRef.get() != null) {
                sceneRef.get().countdownSeconds--;
                sceneRef.get().timerSeconds--;

                if (sceneRef.get().countdownSeconds <= 0) {
                    sceneRef.get().countdownLabel.setVisibility(GONE);
                    sceneRef.get().closeButton.setVisibility(VISIBLE);
                } else {
                    sceneRef.get().closeButton.setVisibility(GONE);
                    sceneRef.get().countdownLabel.setText(String.valueOf(sceneRef.get().countdownSeconds));
                }
            }
        }

        @Override
        public void onFinish() {
            if (sceneRef != null && sceneRef.get() != null) {
                sceneRef.get().showLastScene();
            }
            // Dropping the reference means a later release only cancels.
            sceneRef = null;
        }

        /**
         * Cancels the timer and drops the layer. A released timer is never restarted, so resume
         * creates a new one.
         */
        public void release() {
            cancel();
            if (sceneRef != null) {
                sceneRef.clear();
                sceneRef = null;
            }
        }
    }
}
