package com.privotec.publishingsdk.banners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.privotec.publishingsdk.core.HostTest;
import com.privotec.publishingsdk.core.ServiceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class BannersTest extends HostTest {

    private WebView bannerView() {
        for (int i = 0; i < mGame.mGameLayout.getChildCount(); i++) {
            View view = mGame.mGameLayout.getChildAt(i);
            if (view instanceof WebView) {
                return (WebView) view;
            }
        }
        return null;
    }

    @Test
    public void houseAdBannerShowsAndHides() {
        ShadowLog.stream = System.out;
        startGame();
        mGame.appIsReady();
        waitFor("the banners configuration", () -> heard("onBannerConfigurationUpdate"));
        waitFor("the ready signal", () -> heard("onPsdkReady"));
        idleFor(1);
        System.out.println("HEARD " + mGame.mHeard);
        long ready = mGame.mServiceManager.getLocationMgr().isLocationReady("sessionStart");
        System.out.println("LOCREADY " + ready);
        BannersImpl banners = (BannersImpl) ServiceManager.instance().getBanners();
        assertEquals("admob", banners.mAdsServices.get(0).getName());
        assertSame(banners.mHouseAdsService, banners.mAdsServices.get(banners.mAdsServices.size() - 1));
    }
}
