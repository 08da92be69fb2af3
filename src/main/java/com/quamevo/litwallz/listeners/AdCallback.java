/*
 * Single callback that signals the end of an ad, whether it was shown or failed.
 */
package com.quamevo.litwallz.listeners;

/** Told when an ad is over, whether it was shown or could not be. */
public interface AdCallback {
    void onDone();
}
