/*
 * A process-wide singleton, created lazily with double-checked locking and shared by all
 * PlayableAdLoader instances. It routes player events for each placement to registered listeners
 * and trace reporters, runs resource downloads through one shared RequestManager, and unpacks
 * downloaded files into bucket directories. Per-bucket counts work as holds that loaders raise in
 * prepareResource and drop on failure or expiry. Together with activeCount, the number of config
 * requests in flight, these counts decide when cleanRedundantFiles may delete a bucket directory.
 */
package com.beldedor.playablead.cache;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.beldedor.playablead.app.BeldedorPlayableRewardAdListener;
import com.beldedor.playablead.app.PlayableAdListener;
import com.beldedor.playablead.network.AdResource;
import com.beldedor.playablead.network.RequestCallbacks.ErrorCallback;
import com.beldedor.playablead.network.RequestCallbacks.SuccessCallback;
import com.beldedor.playablead.request.EventRecorder;
import com.beldedor.playablead.request.RequestManager;
import com.beldedor.playablead.trace.AdLogger;
import com.beldedor.playablead.trace.TraceReporter;
import com.beldedor.playablead.util.FileUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayableAdManager2 {

    private static PlayableAdManager2 instance;

    /**
     * Maps a bucket name to the number of holds on it; a missing entry reads as 0.
     */
    private final ConcurrentHashMap<String, Integer> retryCounts = new ConcurrentHashMap<>();
    /**
     * Buckets already unpacked in this process, so prepareAdResource skips unpacking them again.
     */
    private final HashSet<String> readyResources = new HashSet<>();
    private final ConcurrentHashMap<String, PlayableAdListener> listeners = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, TraceReporter> traceReporters = new ConcurrentHashMap<>();

    private RequestManager requestManager;

    /**
     * Config requests in flight: raised by loaders when a request is sent and lowered by the
     * config success and error callbacks.
     */
    private int activeCount;


    public static PlayableAdManager2 getInstance() {
        if (instance == null) {
            synchronized (PlayableAdManager2.class) {
                if (instance == null) {
                    instance = new PlayableAdManager2();
                }
            }
        }
        return instance;
    }

    private PlayableAdManager2() {
    }

    /**
     * The bundle's eventAction selects the event; an empty or unknown action does nothing. The
     * listener or trace reporter for the placement may be absent and is then skipped, and reward
     * outcomes reach only listeners that implement BeldedorPlayableRewardAdListener.
     */
    public void dispatchEvent(String placementId, Bundle bundle) {
        final String action = bundle.getString("eventAction");

        if (TextUtils.isEmpty(action)) {
            return;
        }

        final PlayableAdListener listener = listeners.get(placementId);
        final TraceReporter traceReporter = traceReporters.get(placementId);

        switch (action) {
            case "com.beldedor.playableads.loaded":
                if (listener != null) {
                    listener.onAdLoaded();
                }
                break;

            case "com.beldedor.playableads.loadFailed":
                if (listener != null) {
                    listener.onAdLoadFailed();
                }
                break;

            case "com.beldedor.playableads.played":
                AdLogger.print("广告位" + placementId + "：开始播放试玩广告.");

                if (listener != null) {
                    listener.onAdDisplayed();
                }
                break;

            case "com.beldedor.playableads.reward":
                AdLogger.print("广告位" + placementId + "：达到发放奖励标准.");

                if (traceReporter != null) {
                    traceReporter.onReward();
                }

                if (listener != null && listener instanceof BeldedorPlayableRewardAdListener) {
                    ((BeldedorPlayableRewardAdListener) listener).onAdReward();
                }
                break;

            case "com.beldedor.playableads.noReward":
                if (traceReporter != null) {
                    traceReporter.onNoReward();
                }

                AdLogger.print("广告位" + placementId + "：未达到奖励标准.");

                if (listener != null && listener instanceof BeldedorPlayableRewardAdListener) {
                    ((BeldedorPlayableRewardAdListener) listener).onAdDontReward(bundle.getString("reason"));
                }
                break;

            case "com.beldedor.playableads.clicked":
                AdLogger.print("广告位" + placementId + "：点击跳转GP商店.");

                if (traceReporter != null) {
                    traceReporter.onClick(bundle.getString("status"));
                }

                if (listener != null) {
                    listener.onAdClicked();
                }
                break;

            case "com.beldedor.playableads.close":
                AdLogger.print("广告位" + placementId + "：关闭试玩窗口.");

                if (traceReporter != null) {
                    traceReporter.onClose();
                }

                if (listener != null) {
                    listener.onAdClosed();
                }
                break;

            default:
                break;

        }
    }

    /**
     * The notify methods forward player state to the placement's trace reporter, and do nothing
     * when no reporter is registered.
     */
    public void notifyPlaying(String placementId) {
        TraceReporter reporter = traceReporters.get(placementId);

        if (reporter != null) {
            reporter.onPlaying();
        }
    }

    public void notifyPaused(String placementId) {
        TraceReporter reporter = traceReporters.get(placementId);

        if (reporter != null) {
            reporter.onPaused();
        }
    }


    public void notifyResumed(String placementId) {
        TraceReporter reporter = traceReporters.get(placementId);

        if (reporter != null) {
            reporter.onResumed();
        }
    }


    public void notifyFinished(String placementId) {
        TraceReporter reporter = traceReporters.get(placementId);

        if (reporter != null) {
            reporter.onFinished();
        }
    }


    /**
     * Lowers a bucket's hold count; for example 2 becomes 1, and a bucket never seen is stored as
     * 0 rather than -1.
     */
    public void decrementRetry(String bucket) {
        Integer count = retryCounts.get(bucket);

        if (count == null) {
            retryCounts.put(bucket, 0);
        } else {
            count = count - 1;
            retryCounts.put(bucket, count);
        }
    }

    /**
     * Resets the shared counters, the ready set and the trace reporters, and releases the resource
     * request; the RequestManager reference and the listener map are kept.
     */
    public void release() {
        activeCount = 0;
        retryCounts.clear();
        readyResources.clear();
        if (requestManager != null) {
            requestManager.release();
        }
        traceReporters.clear();
    }

    /**
     * One RequestManager serves every download. It is created on first use, and each later call
     * replaces its callbacks with the caller's before starting, so the result goes to the
     * callbacks of the most recent caller.
     */
    void requestAd(String url,
                   HashMap<String, String> params,
                   SuccessCallback<AdResource> successCallback,
                   ErrorCallback errorCallback) {

        if (requestManager == null) {
            requestManager = EventRecorder.createResourceRequest(successCallback, errorCallback);
        } else {
            requestManager.setSuccessCallback(successCallback);
            requestManager.setErrorCallback(errorCallback);
        }

        requestManager.setUrl(url);
        requestManager.setParams(params);
        requestManager.start();
    }

    /**
     * Synchronized so that only one resource is unpacked at a time. Encrypted files are first
     * decrypted into bucket/decrypt and then unzipped into the bucket directory, and only an unzip
     * result of 3 counts as success. The downloaded file is deleted either way, and a failed unzip
     * also deletes the bucket directory.
     */
    synchronized void prepareAdResource(Context context, String affkey, AdResource adResource, ResourceLoadListener listener) {
        final String length = adResource.fileSize;
        final String name = adResource.name;
        final String bucket = adResource.hashName;
        final String path = adResource.filePath;
        boolean isReady = readyResources.contains(bucket);

        if (!isReady) {
            String saveDir = StoragePaths.getResourcePath(context, bucket);
            File file = new File(path);

            // A missing file, or one whose byte length as a decimal string differs from fileSize,
            // is deleted and treated as a failure; for example a 1048576-byte file matches only
            // the fileSize "1048576".
            if (!file.exists() || !TextUtils.equals(String.valueOf(file.length()), length)) {
                FileUtils.delete(context, path);

            } else {
                boolean success;

                if (FileUtils.isEncrypted(path)) {
                    AdLogger.print("广告位" + affkey + "：" + name + "为加密文件,开始解密...");
                    String tempPath = StoragePaths.getResourcePath(context, bucket) + File.separator + "decrypt";
                    FileUtils.decrypt(path, tempPath);
                    AdLogger.print("广告位" + affkey + "：" + name + "解密成功,开始解压...");
                    success = FileUtils.unzip(tempPath, saveDir) == 3;
                    FileUtils.delete(context, tempPath);
                } else {
                    AdLogger.print("广告位" + affkey + "：" + name + "为非加密文件,开始解压...");
                    success = FileUtils.unzip(path, saveDir) == 3;
                }

                FileUtils.delete(context, path);

                if (success) {
                    AdLogger.log("广告位" + affkey + "：" + name + "解压成功...", true);
                    isReady = true;
                    readyResources.add(bucket);
                } else {
                    FileUtils.delete(context, saveDir);
                }
            }
        }

        // The listener is notified before cleanup, so the loader's onResourceReady runs first, and
        // the bucket survives cleanup because prepareResource raised its count.
        if (isReady) {
            if (listener != null) {
                listener.onSuccess(bucket);
            }

            cleanRedundantFiles(context, affkey);

        } else {
            // A failure releases the hold taken in prepareResource before the listener hears of
            // it.
            decrementRetry(bucket);

            if (listener != null) {
                listener.onFailure();
            }
        }
    }

    /**
     * An absent entry becomes 1, and any other count goes up by 1.
     */
    void incrementRetry(String bucket) {
        Integer count = retryCounts.get(bucket);

        if (count == null) {
            count = 0;
            count++;
        } else {
            count = count + 1;
        }

        retryCounts.put(bucket, count);
    }

    // Deletes cached buckets only while no config request is running and no loader still uses them.
    private void cleanRedundantFiles(Context context, String affkey) {
        String dir = StoragePaths.getResourceDir(context);

        if (!TextUtils.isEmpty(dir)) {
            File fileDir = new File(dir);
            String[] files = fileDir.list();

            if (files != null && files.length > 0) {
                for (String bucket : files) {
                    String bucketDir = dir + File.separator + bucket;

                    // With no config request in flight, a bucket whose holds have all been
                    // dropped, or that was never counted in this process, is deleted and removed
                    // from the ready set.
                    if (activeCount == 0 && getRetryCount(bucket) == 0) {
                        removeReadyResource(bucket);
                        FileUtils.delete(context, bucketDir);
                    }
                }
            }
        }

        AdLogger.print("广告位" + affkey + "：删除冗余文件...");
    }

    /**
     * A blank placement id or a null reporter is ignored, and a new reporter replaces an earlier
     * one for the same id.
     */
    public void registerTraceReporter(String placementId, TraceReporter traceReporter) {
        if (TextUtils.isEmpty(placementId) || traceReporter == null) {
            return;
        }

        traceReporters.put(placementId, traceReporter);
    }

    private int getRetryCount(String bucket) {
        Integer count = retryCounts.get(bucket);
        return count == null ? 0 : count;
    }

    private void removeReadyResource(String bucket) {
        readyResources.remove(bucket);
    }

    /**
     * A blank placement id or a null listener is ignored, and a new listener replaces an earlier
     * one for the same id.
     */
    public void registerListener(String placementId, PlayableAdListener listener) {
        if (TextUtils.isEmpty(placementId) || listener == null) {
            return;
        }

        listeners.put(placementId, listener);
    }

    /**
     * Removes both the listener and the trace reporter for the placement, so later events for it
     * reach nothing.
     */
    public void unregister(String placementId) {
        if (!TextUtils.isEmpty(placementId)) {
            listeners.remove(placementId);
            traceReporters.remove(placementId);
        }
    }

    void incrementActive() {
        activeCount++;
    }

    void decrementActive() {
        activeCount--;
    }
}
