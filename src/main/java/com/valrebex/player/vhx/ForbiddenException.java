/*
 * FetchVideoQualityFailedException subtype that only forwards a message, so catch blocks can tell
 * it apart.
 */
package com.valrebex.player.vhx;

import com.valrebex.player.core.FetchVideoQualityFailedException;

public class ForbiddenException extends FetchVideoQualityFailedException {

    public ForbiddenException(String message){
        super(message);
    }

}
