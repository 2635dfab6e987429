/*
 * Loads one playable ad for a single placement key through a chain of messages run on its own
 * HandlerThread. The chain goes: a config request, parsing of the reply, a cache hit or a resource
 * download, unpacking through PlayableAdManager2, an announcement to the UI handler, then periodic
 * expiry checks. Each step posts the next one to LoaderMessageHandler as message 48 (request), 50
 * (parse), 49 (prepare), 52 (downloaded), 55 (expiry check), 56 (reload), 51 (failure) or 53
 * (release). The steps share metaData and the loading flag, and the network and resource callbacks
 * reach the loader only through weak references.
 */
package com.beldedor.playablead.cache;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.beldedor.ads.tool.DeviceInfoHelper;
import com.beldedor.channel.BeldedorAnalysis;
import com.beldedor.channel.utils.NetUtils;
import com.beldedor.playablead.network.AdResource;
import com.beldedor.playablead.network.NetworkException;
import com.beldedor.playablead.network.RequestCallbacks.ErrorCallback;
import com.beldedor.playablead.network.RequestCallbacks.SuccessCallback;
import com.beldedor.playablead.request.EventRecorder;
import com.beldedor.playablead.request.RequestManager;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.trace.AdLogger;
import com.beldedor.playablead.trace.TraceReporter;
import com.beldedor.playablead.util.HashUtil;
import com.beldedor.playablead.util.PrefsStore;
import com.sm.avid.decode.AvidDecode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Each instance starts a HandlerThread in its constructor, and that thread is quit only by
 * releaseAll, which is reached through stop().
 */
final class PlayableAdLoader {

    private HandlerThread loadThread;
    private ContextCache contextCache;

    private RequestManager requestManager;
    private Handler uiHandler;
    private LoaderMessageHandler messageHandler;
    private DownloadCallback downloadCallback;
    private ResourceErrorCallback failCallback;
    private ResourceListenerImpl resourceListener;
    private ConfigCallback loadCallback;
    private NetworkErrorCallback errorCallback;
    private TraceReporter traceHelper;
    /**
     * The placement key is read once from the trace reporter at construction, and an empty key
     * turns load() into a no-op.
     */
    private String affkey;
    /**
     * Parsed config of the current cycle: set in onConfigResponse, read by prepareResource,
     * onResourceReady and checkResourceExpired, and nulled by clearState.
     */
    private MetaDataModel metaData;
    /**
     * True from the moment a config request is sent until the ad is announced ready or state is
     * cleared; while it is true, requestConfig refuses to start another request.
     */
    private boolean loading;

    /**
     * The worker thread is started before the handler is created because the handler needs that
     * thread's looper; the config RequestManager is built once here, with callbacks that hold this
     * loader weakly.
     */
    PlayableAdLoader(ContextCache contextCache, Handler uiHandler, TraceReporter traceHelper) {
        this.contextCache = contextCache;
        this.traceHelper = traceHelper;
        this.uiHandler = uiHandler;
        this.loadThread = new HandlerThread("PlayableAdsTransactionsThread");
        this.loadThread.start();
        this.messageHandler = new LoaderMessageHandler(loadThread.getLooper(), this);
        this.loadCallback = new ConfigCallback(this);
        this.errorCallback = new NetworkErrorCallback(this);
        this.downloadCallback = new DownloadCallback(this);
        this.failCallback = new ResourceErrorCallback(this);
        this.resourceListener = new ResourceListenerImpl(this);
        this.requestManager = EventRecorder.createConfigRequest(loadCallback, errorCallback);
        this.affkey = traceHelper.getAffKey();
    }

    /**
     * Posts message 48 with the key, so requestConfig runs on the loader thread and not on the
     * caller's thread.
     */
    void load() {
        if (TextUtils.isEmpty(affkey)) {
            return;
        }
        messageHandler.obtainMessage(48, affkey).sendToTarget();
    }

    /**
     * Cancels any pending expiry check for the current ad and clears metaData and loading first,
     * because requestConfig would otherwise reject the new request while loading is still true.
     */
    void preloadNext() {
        AdLogger.print("广告位" + affkey + "：开始预加载下一个广告...");
        messageHandler.removeMessages(55);
        clearState();
        load();
    }

    /**
     * Release goes through the queue, so messages posted before it are still handled before the
     * handler is detached.
     */
    void stop() {
        messageHandler.obtainMessage(53).sendToTarget();
    }

    /**
     * Reached through message 56 after an expiry; resetting loading makes requestConfig accept the
     * new request.
     */
    private void reload() {
        loading = false;
        load();
    }

    /**
     * Sends the config request unless one is already in flight. When requestManager is null (after
     * releaseAll) or no context is available, nothing is sent and loading stays false, although
     * onRequestStart has already been reported. The success or error callback later lowers the
     * active count raised at the end of this method.
     */
    private void requestConfig(Object affkey) {
        if (loading) {
            AdLogger.log("广告位" + this.affkey + "：正在加载广告,无法再次发起请求", true);
            return;
        }

        traceHelper.onRequestStart();
        AdLogger.log("广告位" + this.affkey + "：开始请求广告配置", true);

        if (requestManager != null) {
            Context context = contextCache.getContext();

            if (context != null) {
                loading = true;
                // The server host follows StoragePaths.useGlobalServer; the package name and SDK
                // version go in the query string, and the device details go in the parameter map
                // below.
                String url = (StoragePaths.useGlobalServer ? "https://playable-api.global.example/video_ads"
                        : "https://playable-api.cn.example/video_ads")
                        + "?__pkg=" + context.getPackageName() + "&__sdk_ver=" + "1005";

                final HashMap<String, String> params = new HashMap<>();
                params.put("__app_key", affkey.toString());
                params.put("__os", "android");
                params.put("__ver_code", DeviceInfoHelper.getVersionName(context));
                params.put("__system_version", Build.VERSION.RELEASE);
                params.put("__language", DeviceInfoHelper.getLocale(context));
                params.put("__sta_token", DeviceInfoHelper.getUserId(context));
                params.put("__model", DeviceInfoHelper.getBuildModel());
                params.put("__brand", DeviceInfoHelper.getBuildBrand());
                params.put("__w", DeviceInfoHelper.getDmWidth(context));
                params.put("__h", DeviceInfoHelper.getDmHeight(context));
                params.put("__install_fb", DeviceInfoHelper.hasFB(context) ? "1" : "0");
                params.put("__has_sd_card",
                        Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? "1" : "0");
                params.put("__gaid", DeviceInfoHelper.getGaid(context));
                params.put("__android_id", DeviceInfoHelper.getAndroidId(context));
                params.put("__device_id", DeviceInfoHelper.getDeviceId(context));
                params.put("__target_api", String.valueOf(Build.VERSION.SDK_INT));
                // Any orientation other than landscape, including undefined, is sent as p.
                params.put("__orientation",
                        context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p");
                params.put("__net", NetUtils.getNetworkSubTypeName(context));
                params.put("__device_type", isTablet(context) ? "tablet" : "phone");
                addBatteryInfo(context, params);
                addVolumeInfo(context, params);

                requestManager.setUrl(url);
                requestManager.setParams(params);
                requestManager.start();

                // Raises the shared count of config requests in flight; while it is above zero,
                // PlayableAdManager2 deletes no cached bucket.
                PlayableAdManager2.getInstance().incrementActive();
            }
        }
    }

    /**
     * getPackageInfo throws when the package is not installed, so reaching the return means it is
     * installed; any throwable yields false.
     */
    private boolean isPackageInstalled(String packageName, Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Throwable ignore) {

        }

        return false;
    }

    /**
     * The masked size classes are ordered small < normal < large < xlarge, so both large and
     * xlarge screens count as tablets.
     */
    private boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Sends the music stream's raw volume step; for example 0 gives volume=0 and
     * __sound_enabled=false, and 7 gives 7 and true.
     */
    private void addVolumeInfo(Context context, final HashMap<String, String> params) {
        AudioManager audioMgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = audioMgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        params.put("volume", String.valueOf(currentVolume));
        params.put("__sound_enabled", String.valueOf(currentVolume > 0));
    }

    private void addBatteryInfo(Context context, final HashMap<String, String> params) {
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing to later ones.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
        boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
        // Any plug state other than USB or AC, including unplugged, is reported as idle.
        String chargeInfo = usbCharge ? "usbCharge" : (acCharge ? "acCharge" : "idle");
        params.put("__battery_state", chargeInfo);
        // Level divided by scale as a float; for example 45/100 is sent as 0.45.
        float batteryPct = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) / (float) intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        params.put("__battery_level", String.valueOf(batteryPct));
    }

    /**
     * Synchronized with checkResourceExpired so that metaData is not replaced while an expiry
     * check reads it. Only the first ad model is used. A missing list, an empty list or a blank
     * name ends the cycle through clearState, without any message to the UI handler.
     */
    private synchronized void onConfigResponse(Object response) {
        metaData = AdJsonParser.parseMetaData(
                AvidDecode.decodeTextForString(response.toString(), null));
        // Verbose logging follows the server: only logLevel 2 turns it on, and a failed parse
        // turns it off.
        AdLogger.setLogEnabled(metaData != null && metaData.logLevel == 2);
        Context context = contextCache.getContext();

        if (context == null) {
            return;
        }

        if (metaData != null && metaData.adModels != null && metaData.adModels.size() > 0) {
            AdLogger.log("广告位" + affkey + "：广告配置请求成功....", true);
            final PlayableAdModel adModel = metaData.adModels.get(0);

            if (TextUtils.isEmpty(adModel.name)) {
                AdLogger.log("广告位" + affkey + "：暂无广告!", true);
                clearState();
            } else {
                // The config-level fields are copied onto the model because the model alone is
                // what onResourceReady later hands to the UI handler.
                adModel.version = metaData.version;
                adModel.screenHeightRatio = metaData.screenHeightRatio;
                adModel.screenWidthRatio = metaData.screenWidthRatio;
                adModel.videoRatio = metaData.videoRatio;
                adModel.displayMode = metaData.adType;

                // An ad for an app that is already installed is dropped without a UI message.
                if (isPackageInstalled(adModel.packageName, context)) {
                    AdLogger.log("广告位" + affkey + "：已安装该应用，不弹出相应广告!", true);
                    clearState();
                    return;
                }

                AdLogger.log("广告位" + affkey + "：开始下载" + adModel.name + "的资源...", true);
                BeldedorAnalysis.init(context, String.valueOf(metaData.productId), String.valueOf(metaData.channelId));
                traceHelper.onConfigLoaded(metaData.code, String.valueOf(adModel.adId), adModel.name);
                // metaData rides in the message, but prepareResource reads the field instead of
                // the message object.
                messageHandler.obtainMessage(49, metaData).sendToTarget();
            }
        } else {
            AdLogger.log("广告位" + affkey + "：暂无广告!", true);
            clearState();
        }
    }

    /**
     * Returns the loader to idle so the next requestConfig is accepted; messages already queued
     * are not removed.
     */
    private void clearState() {
        metaData = null;
        loading = false;
    }

    /**
     * The bucket is md5(cacheKey + name), so the same ad always maps to the same directory.
     * Raising that bucket's count keeps PlayableAdManager2's cleanup from deleting it while this
     * loader depends on it. The download lands in bucket/temp/name and is unpacked into the bucket
     * directory.
     */
    private void prepareResource() {
        final PlayableAdModel adModel = metaData.adModels.get(0);
        final String bucket = HashUtil.md5(adModel.cacheKey + adModel.name);
        PlayableAdManager2.getInstance().incrementRetry(bucket);
        String savePath = StoragePaths.getResourcePath(contextCache.getContext(), bucket);
        String tempDir = savePath + File.separator + "temp";
        String resourcePath = tempDir + File.separator + adModel.name;
        File resourcePathFile = new File(savePath);
        File resourceFile = new File(resourcePath);

        // Names that would resolve outside temp are rejected, and the count raised above is undone
        // before failure is reported.
        if (!isInsideDirectory(new File(tempDir), resourceFile)) {
            PlayableAdManager2.getInstance().decrementRetry(bucket);
            notifyLoadFailed();
            return;
        }

        boolean exists = resourcePathFile.exists();
        boolean resourceFileExists = resourceFile.exists();

        // The bucket directory exists and no download is left in temp: the resource is already unpacked.
        if (exists && !resourceFileExists) {
            AdLogger.log("广告位" + affkey + "：" + adModel.name + "的资源已经下载", true);
            onResourceReady(bucket);
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("name", adModel.name);
        params.put("path", tempDir);
        params.put("ext", adModel.resourceExt);
        params.put("hashName", bucket);
        // The ad's cacheKey is used as the download URL, and the results come back through
        // downloadCallback or failCallback.
        PlayableAdManager2.getInstance().requestAd(adModel.cacheKey, params, downloadCallback, failCallback);
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first, and the
     * added separator stops a sibling such as /a/temp2 from matching /a/temp. For example, the
     * name ../x under /a/temp resolves to /a/x and returns false, while ad.zip gives
     * /a/temp/ad.zip and returns true. An IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * prepareAdResource unpacks synchronously, and its listener calls onResourceReady or
     * notifyLoadFailed before this method returns, still on the loader thread.
     */
    private void onResourceDownloaded(Object adResult) {
        AdResource adResource = (AdResource) adResult;
        AdLogger.log("广告位" + affkey + "：广告资源下载成功...", true);
        PlayableAdManager2.getInstance().prepareAdResource(contextCache.getContext(), affkey, adResource, resourceListener);
    }

    /**
     * Stores the ready time under the bucket key as elapsedRealtime, which checkResourceExpired
     * later subtracts from. Any pending check is removed before a fresh one is posted, so only one
     * expiry loop runs.
     */
    private void onResourceReady(String bucket) {
        Context context = contextCache.getContext();

        if (context == null) {
            return;
        }

        PrefsStore.put(context, bucket, SystemClock.elapsedRealtime());
        messageHandler.removeMessages(55);
        messageHandler.obtainMessage(55).sendToTarget();

        if (metaData != null && metaData.adModels != null && metaData.adModels.size() > 0) {
            AdLogger.log("广告位" + affkey + "：广告准备成功!", true);
            // Hands the first model to the UI handler and clears loading; metaData is kept so that
            // expiry checks can still find the bucket.
            uiHandler.obtainMessage(257, metaData.adModels.get(0)).sendToTarget();
            loading = false;
        } else {
            notifyLoadFailed();
        }
    }

    private void onResourceFailed() {
        notifyLoadFailed();
    }

    /**
     * Detaches the message handler first, so anything still queued is ignored. It then clears
     * every callback's weak reference so late replies no longer reach this loader, and finally
     * quits the worker thread.
     */
    private void releaseAll() {
        messageHandler.release();

        if (loadCallback != null) {
            loadCallback.release();
            loadCallback = null;
        }

        if (errorCallback != null) {
            errorCallback.release();
            errorCallback = null;
        }

        if (downloadCallback != null) {
            downloadCallback.release();
            downloadCallback = null;
        }

        if (failCallback != null) {
            failCallback.release();
            failCallback = null;
        }

        requestManager.release();
        resourceListener.release();
        loadThread.quit();
        requestManager = null;
    }

    /**
     * Polls every 10 seconds while the ad stays ready, comparing the seconds elapsed since the
     * stored time with the first model's ttl. For example, a stored 5,000,000 ms and a current
     * 5,130,000 ms give 130 s, which with a ttl of 120 counts as expired.
     */
    private synchronized void checkResourceExpired() {
        if (metaData == null || metaData.adModels == null || metaData.adModels.size() == 0) {
            return;
        }

        final MetaDataModel metaData = this.metaData;
        final PlayableAdModel adModel = metaData.adModels.get(0);
        final String bucket = HashUtil.md5(adModel.cacheKey + adModel.name);
        Context context = contextCache.getContext();

        if (context == null) {
            return;
        }

        Long createTime = (Long) PrefsStore.get(context, bucket, 0l);
        int elapsedTime = (int) ((SystemClock.elapsedRealtime() - createTime) / 1000);
        int expiredTime = metaData.adModels.get(0).ttl;

        if (elapsedTime > expiredTime) {
            AdLogger.print("广告位" + affkey + "：" + bucket + "资源已失效 ");
            // Drops this loader's hold on the bucket so that cleanup may delete it, then message
            // 56 requests a fresh ad.
            PlayableAdManager2.getInstance().decrementRetry(bucket);
            messageHandler.obtainMessage(56).sendToTarget();
        } else {
            // Still valid: check again in 10 seconds.
            Message message = messageHandler.obtainMessage();
            message.what = 55;
            messageHandler.sendMessageDelayed(message, 10 * 1000);
        }
    }

    /**
     * Called both from message steps and directly from the weakly held error and resource
     * callbacks; it posts message 258 to the UI handler.
     */
    private void notifyLoadFailed() {
        clearState();
        AdLogger.log("广告位" + affkey + "：广告准备失败!", true);
        uiHandler.obtainMessage(258).sendToTarget();
    }

    /**
     * Holds the loader weakly so that queued messages do not keep an otherwise unreferenced loader
     * alive. An Exception or OutOfMemoryError thrown in any step is turned into notifyLoadFailed.
     */
    private static final class LoaderMessageHandler extends Handler {

        private WeakReference<PlayableAdLoader> ownerRef;

        LoaderMessageHandler(Looper looper, PlayableAdLoader loader) {
            super(looper);
            this.ownerRef = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                if (ownerRef == null) {
                    return;
                }

                PlayableAdLoader owner = ownerRef.get();

                if (owner == null) {
                    return;
                }

                switch (msg.what) {
                    case 48:
                        owner.requestConfig(msg.obj);
                        break;

                    case 50:
                        owner.onConfigResponse(msg.obj);
                        break;

                    case 49:
                        owner.prepareResource();
                        break;

                    case 52:
                        owner.onResourceDownloaded(msg.obj);
                        break;

                    case 51:
                        owner.onResourceFailed();
                        break;

                    case 53:
                        owner.releaseAll();
                        break;

                    case 55:
                        owner.checkResourceExpired();
                        break;

                    case 56:
                        owner.reload();
                        break;
                }
            } catch (Exception ex) {
                if (ownerRef != null && ownerRef.get() != null) {
                    ownerRef.get().notifyLoadFailed();
                }
            } catch (OutOfMemoryError outOfMemoryError) {
                if (ownerRef != null && ownerRef.get() != null) {
                    AdLogger.log("广告位" + ownerRef.get() + "：系统内存不足,广告无法正常加载！", true);
                    ownerRef.get().notifyLoadFailed();
                }
            }
        }

        public void release() {
            ownerRef.clear();
        }
    }

    /**
     * Forwards a finished download to the loader thread as message 52, and does nothing once
     * released.
     */
    private static final class DownloadCallback implements SuccessCallback {

        private WeakReference<PlayableAdLoader> owner;

        DownloadCallback(PlayableAdLoader owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void onDownloaded(AdResource adResource) {
            if (owner != null && owner.get() != null && owner.get().messageHandler != null) {
                owner.get().messageHandler.obtainMessage(52, adResource).sendToTarget();
            }
        }

        public void release() {
            this.owner.clear();
        }

        @Override
        public void onResponse(Object response) {
            onDownloaded((AdResource) response);

        }
    }

    /**
     * Unlike the other callbacks, it calls notifyLoadFailed directly and does not post to the
     * loader thread.
     */
    private static final class ResourceErrorCallback implements ErrorCallback {

        private WeakReference<PlayableAdLoader> owner;

        ResourceErrorCallback(PlayableAdLoader owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onError(NetworkException errorMsg) {
            if (owner != null && owner.get() != null) {
                owner.get().notifyLoadFailed();
            }
        }

        public void release() {
            this.owner.clear();
        }
    }

    private static final class ConfigCallback implements SuccessCallback {

        private WeakReference<PlayableAdLoader> owner;

        ConfigCallback(PlayableAdLoader owner) {
            this.owner = new WeakReference<>(owner);
        }

        public void onConfigReceived(String response) {
            // Decrements before the owner check, so the active count stays balanced even after the
            // loader has been released.
            PlayableAdManager2.getInstance().decrementActive();

            if (owner != null && owner.get() != null && owner.get().messageHandler != null) {
                owner.get().messageHandler.obtainMessage(50, response).sendToTarget();
            }
        }

        public void release() {
            this.owner.clear();
        }

        @Override
        public void onResponse(Object response) {
            onConfigReceived((String) response);

        }
    }

    /**
     * Lowers the active count, posts message 51, which ends the cycle through notifyLoadFailed,
     * and reports the error text to the trace reporter.
     */
    private static final class NetworkErrorCallback implements ErrorCallback {

        private WeakReference<PlayableAdLoader> owner;

        NetworkErrorCallback(PlayableAdLoader owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onError(NetworkException exception) {
            PlayableAdManager2.getInstance().decrementActive();

            if (owner != null && owner.get() != null) {
                if (owner.get().messageHandler != null) {
                    owner.get().messageHandler.obtainMessage(51).sendToTarget();
                }
                AdLogger.print("广告位" + owner.get().affkey + "：网络异常--->" + exception.getMessage());
                owner.get().traceHelper.onNetworkError(exception.getMessage());
            }
        }

        public void release() {
            this.owner.clear();
        }
    }

    /**
     * Receives the outcome of prepareAdResource: success runs onResourceReady with the bucket, and
     * failure ends the cycle.
     */
    private static final class ResourceListenerImpl implements ResourceLoadListener {

        private WeakReference<PlayableAdLoader> owner;

        ResourceListenerImpl(PlayableAdLoader owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void onSuccess(String bucket) {
            if (owner != null && owner.get() != null) {
                owner.get().onResourceReady(bucket);
            }
        }

        @Override
        public void onFailure() {
            if (owner != null && owner.get() != null) {
                owner.get().notifyLoadFailed();
            }
        }

        public void release() {
            this.owner.clear();
        }
    }
}
