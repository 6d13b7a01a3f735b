package com.valrebex.player.core;

/**
 * The URL of a video quality could not be fetched.
 */
public class FetchVideoQualityFailedException extends Exception {
    public FetchVideoQualityFailedException(String message) {
        super(message);
    }
}
