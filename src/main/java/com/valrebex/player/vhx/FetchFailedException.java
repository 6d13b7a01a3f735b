package com.valrebex.player.vhx;

/**
 * The VHX API answered a request with an error status.
 */
public class FetchFailedException extends Exception {
    private final int statusCode;

    public FetchFailedException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
