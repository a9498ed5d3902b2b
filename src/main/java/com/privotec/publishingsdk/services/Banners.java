/*
 * Banner controls: show reports success, and the other methods query state, placement and size.
 */
package com.privotec.publishingsdk.services;

public interface Banners {
    boolean show();
    void hide();
    boolean isShown();
    boolean isActive();
    boolean isAlignedToTop();
    boolean shouldScaleScene();
    float getAdHeight();
    boolean isBlockingViewNeeded();
}
