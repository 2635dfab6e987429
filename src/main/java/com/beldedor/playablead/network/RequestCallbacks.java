/*
 * Holds the success and error callback types a request reports through; the private constructor
 * keeps the holder from being instantiated.
 */
package com.beldedor.playablead.network;

/**
 * The two ways a request ends.
 */
public final class RequestCallbacks {

    private RequestCallbacks() {
    }

    public interface SuccessCallback<T> {
        void onResponse(T response);
    }

    public interface ErrorCallback {
        void onError(NetworkException exception);
    }
}
