/*
 * Builds RequestManager instances of three kinds. The static factories make config and resource
 * requests with both callbacks attached, while the singleton's newRequest makes a tracking request
 * that carries only a URL. None of them starts the request; the caller sets the remaining URL and
 * params and calls start or send.
 */
package com.beldedor.playablead.request;

import com.beldedor.playablead.network.AdResource;
import com.beldedor.playablead.network.RequestCallbacks.ErrorCallback;
import com.beldedor.playablead.network.RequestCallbacks.SuccessCallback;

/**
 * Builds the SDK's requests: the config and resource requests of the loader, and the tracking
 * requests the scene layer fires.
 */
public final class EventRecorder {

    private static final EventRecorder instance = new EventRecorder();

    public static EventRecorder getInstance() {
        return instance;
    }

    public static RequestManager createConfigRequest(SuccessCallback<String> successCallback, ErrorCallback errorCallback) {
        return create(RequestManager.CONFIG, successCallback, errorCallback);
    }

    public static RequestManager createResourceRequest(SuccessCallback<AdResource> successCallback, ErrorCallback errorCallback) {
        return create(RequestManager.RESOURCE, successCallback, errorCallback);
    }

    public RequestManager newRequest(String url) {
        RequestManager request = new RequestManager(RequestManager.TRACKING);
        request.setUrl(url);
        return request;
    }

    /**
     * Raw callback types let one helper serve both the String and the AdResource callback.
     * RequestManager hands each the response object its kind produces.
     */
    private static RequestManager create(int kind, SuccessCallback successCallback, ErrorCallback errorCallback) {
        RequestManager request = new RequestManager(kind);
        request.setSuccessCallback(successCallback);
        request.setErrorCallback(errorCallback);
        return request;
    }
}
