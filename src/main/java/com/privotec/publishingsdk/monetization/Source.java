/*
 * Base for location popup providers: subclasses supply showing, readiness, closing and location
 * handling, while the base keeps the registered name, an enabled flag, a connectivity cell and one
 * per-session appearance counter. Defaults report no locations and no video, and clearLocations
 * does nothing.
 */
package com.privotec.publishingsdk.monetization;

import com.privotec.publishingsdk.core.AppLifeCycleDelegate;
import com.privotec.publishingsdk.core.PublishingSDKAppInfo;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A provider of location popups, registered with the location manager under a name.
 */
public abstract class Source extends AppLifeCycleDelegate {

    protected boolean mEnabled = true;
    /**
     * A final one-element array whose single cell holds the connectivity flag and can be changed
     * in place; it starts false.
     */
    protected final boolean[] mConnectivity = new boolean[]{false};
    protected String mName;
    protected int mTotalNumOfAppearancesInSession;

    protected Source() {
    }

    protected Source(PublishingSDKAppInfo appInfo) {
    }

    public void setName(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public abstract boolean show(String location);

    public abstract boolean isLocationReady(String location);

    public abstract boolean close();

    public abstract boolean isClosedByBackButton();

    /**
     * @param locations location names keyed by source name
     */
    public abstract void setLocations(Map<String, Set<String>> locations);

    /**
     * A fresh empty set is returned on each call, so callers may change it without affecting the
     * source.
     */
    public Set<String> getLocations() {
        return new HashSet<>();
    }

    public void clearLocations() {
    }

    public boolean isVideo(String location) {
        return false;
    }

    // One count per source: the argument is ignored.
    public int getTotalNumOfAppearancesInSession(String name) {
        return mTotalNumOfAppearancesInSession;
    }

    public void incrementTotalNumOfAppearancesInSession(String name) {
        mTotalNumOfAppearancesInSession++;
    }

    public void resetTotalNumOfAppearancesInSession(String name) {
        mTotalNumOfAppearancesInSession = 0;
    }
}
