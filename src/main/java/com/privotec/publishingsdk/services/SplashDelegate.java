/*
 * Callbacks for a splash being added to or removed from the screen.
 */
package com.privotec.publishingsdk.services;

public interface SplashDelegate {
    void onSplashAdded();
    void onSplashRemoved();
}
