/*
 * Callbacks reporting each stage of a location's content: loaded or failed with an error, shown or
 * failed to show, closed and clicked. Each one names the location and the object that raised it.
 */
package com.privotec.publishingsdk.core.utils;

import com.privotec.publishingsdk.core.PublishingSDKErrors;

public interface LocationInternalDelegate {
    void onLocationLoaded(String location, Object caller);
    void onLocationFailed(String location, PublishingSDKErrors error, Object caller);
    void onShown(String location, Object caller);
    void onShowFailed(String location, Object caller);
    void onClosed(String location, Object caller);
    void onClicked(String location, Object caller);
}
