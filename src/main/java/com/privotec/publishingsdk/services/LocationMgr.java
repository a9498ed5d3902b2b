/*
 * Location controls: readiness checks and show return long attribute values, the other methods
 * query or report state, and enable switches the service.
 */
package com.privotec.publishingsdk.services;

public interface LocationMgr {
    long isLocationReady(String location);
    long isLocationReadyIgnorePsdkReadyness(String location);
    boolean isLocationConfigured(String location);
    boolean isViewVisible();
    long show(String location);
    void enable(boolean enable);
    void reportLocation(String location);
    void levelOfFirstPopupStatus(boolean status);
    boolean isClosedByBackButton();
}
