package com.beldedor.playablead.cache;

/**
 * Told whether a downloaded resource was unpacked into its bucket.
 */
interface ResourceLoadListener {

    void onSuccess(String bucket);

    /**
     * After either call the downloaded file is gone, and a failure leaves no bucket.
     */
    void onFailure();
}
