package com.beldedor.playablead.network;

/**
 * A request that did not get a usable answer.
 */
public class NetworkException extends Exception {

    public NetworkException(String message) {
        // RequestManager passes "null" when the cause had no message.
        super(message);
    }
}
