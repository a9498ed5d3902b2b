/*
 * Serves ads for one set of locations from two sources: the promotion page first, with Chartboost
 * as the fallback. To its own delegate it looks like a single Source. Both inner sources report
 * back to this object. For each location it keeps a pair of flags saying whether each source has
 * answered, and it forwards load results only once those answers decide the outcome. Locations
 * with no flags belong to Chartboost alone and are routed straight to it. Until setLocations runs
 * the map is empty, so everything goes to Chartboost.
 */
package com.privotec.publishingsdk.monetization.promotionpage;

import android.util.Pair;

import com.privotec.publishingsdk.core.PublishingSDKAppInfo;
import com.privotec.publishingsdk.core.PublishingSDKErrors;
import com.privotec.publishingsdk.core.utils.LocationInternalDelegate;
import com.privotec.publishingsdk.monetization.Source;
import com.privotec.publishingsdk.monetization.chartboost.ChartboostImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class PPWithCBFallback extends Source implements LocationInternalDelegate {
	
	private Map<String, Set<String>> mLocations;
	private PublishingSDKAppInfo mAppInfo;
	private LocationInternalDelegate mDelegate;
	public PromotionPageImpl mPromotionPage;
	public ChartboostImpl mChartboost;
	private boolean mClosedByBackButton;
	/**
	 * Keyed by promotion page location. first is whether the promotion page has answered (loaded
	 * or failed) since its flag was last cleared, and second is the same for Chartboost. Only
	 * setLocations adds keys, so a missing key means the location is served by Chartboost only.
	 */
	private Map<String, Pair<Boolean, Boolean>> mResponseForLocation;
	
	public PPWithCBFallback(PublishingSDKAppInfo appInfo, LocationInternalDelegate delegate, ChartboostImpl chartboostImpl, PromotionPageImpl ppImpl) {
		mResponseForLocation = new HashMap<String, Pair<Boolean,Boolean>>();
		mAppInfo = appInfo;
		mPromotionPage = ppImpl;
		mChartboost = chartboostImpl;
		mDelegate = delegate;
		mClosedByBackButton = false;
		
		// Both inner sources now call back into this object instead of the outer delegate. The
		// callbacks below compare the caller against these two fields to tell the sources apart.
		mPromotionPage.setDelegate(this);
		mChartboost.setDelegate(this);
	}

	@Override
	public void onLocationLoaded(String location, Object caller) {
		Pair<Boolean, Boolean> response = mResponseForLocation.get(location);
		
		if (response == null) {
			mDelegate.onLocationLoaded(location, caller);		
		} else {
			boolean promoPageResponse = response.first;
			boolean chartboostResponse = response.second;
				
			// A promotion page load is forwarded at once, whatever Chartboost has done.
			if (caller.equals(mPromotionPage)){
				promoPageResponse = true;
				mResponseForLocation.put(location, new Pair<Boolean, Boolean>(promoPageResponse, chartboostResponse));
				mDelegate.onLocationLoaded(location, caller);
			}
			
			// A Chartboost load is held back until the promotion page has answered, and is
			// forwarded only if the promotion page then has nothing ready. Example: with flags
			// (false,false), Chartboost loads, nothing is forwarded and the flags become
			// (false,true). The promotion page's own later callback then settles the outcome.
			if (caller.equals(mChartboost)) {
				chartboostResponse = true;
				mResponseForLocation.put(location, new Pair<Boolean, Boolean>(promoPageResponse, chartboostResponse));
				
				if (promoPageResponse) {			
					if (!mPromotionPage.isLocationReady(location)) {
						mDelegate.onLocationLoaded(location, caller);
					}	
				}
			}
			
			
		}
		

	}

	@Override
	public void onLocationFailed(String location, PublishingSDKErrors error, Object caller) {
		Pair<Boolean, Boolean> response = mResponseForLocation.get(location);
		
		// A session reset clears the promotion page answer of a location that has one, and is
		// reported with this object as caller, even for locations with no entry.
		if (error.getCode() == PublishingSDKErrors.PSDK_PROMO_PAGE_RESET_SESSION_START_LOCATION_AFTER_NEW_SESSION.getCode()) {
			if (response != null) {
				mResponseForLocation.put(location, new Pair<Boolean, Boolean>(false, response.second));
			}
			mDelegate.onLocationFailed(location, error, this);
		}
		else  if (response == null) {
			mDelegate.onLocationFailed(location, error, caller);
		} else {
			// Each used error clears that source's flag, so the source must answer again before
			// the fallback checks count it. The error is forwarded at once.
			if (error.getCode() == PublishingSDKErrors.PSDK_PROMOTION_PAGE_USED_ERROR.getCode()){
				mResponseForLocation.put(location, new Pair<Boolean, Boolean>(false, response != null ? response.second : false)  );
				mDelegate.onLocationFailed(location, error, caller);
			}
			else if (error.getCode() == PublishingSDKErrors.PSDK_CHARTBOOST_SERVICE_USED_ERROR.getCode()){
				mResponseForLocation.put(location, new Pair<Boolean, Boolean>(response != null ? response.first : false, false)  );
				mDelegate.onLocationFailed(location, error, caller);
			}
			else {
				// Any other failure is forwarded only once both sources have answered: the
				// location is reported loaded if the other source is ready, else failed. Example:
				// with flags (false,true) and Chartboost ready, a promotion page failure stores
				// (true,true) and forwards a load. If the other source has not answered yet,
				// nothing is forwarded.
				boolean promoPageResponse = response.first;
				boolean chartboostResponse = response.second;
					
				if (caller.equals(mPromotionPage)){
					promoPageResponse = true;
					mResponseForLocation.put(location, new Pair<Boolean, Boolean>(promoPageResponse, chartboostResponse));
					
					if (chartboostResponse) {
						if (mChartboost.isLocationReady(location)) {
							mDelegate.onLocationLoaded(location, caller);
						}
						else{
							mDelegate.onLocationFailed(location, error, caller);	
						}
					}
				}
				
				if (caller.equals(mChartboost)) {
					chartboostResponse = true;
					mResponseForLocation.put(location, new Pair<Boolean, Boolean>(promoPageResponse, chartboostResponse));
					
					if (promoPageResponse) {			
						if (mPromotionPage.isLocationReady(location)) {
							mDelegate.onLocationLoaded(location, caller);
						}
						else{
							mDelegate.onLocationFailed(location, error, caller);					
						}
					}			
				}
			}
			
		}

		
	}
	
	
	@Override
	public void onShown(String screen, Object caller) {
		
		mDelegate.onShown(screen, caller);
	}

	@Override
	public void onShowFailed(String screen, Object caller) {
		
		mDelegate.onShowFailed(screen, caller);
	}

	@Override
	public void onClosed(String screen, Object caller) {
		// Remembered so isClosedByBackButton reports how the last ad closed, whichever inner
		// source showed it.
		if (caller instanceof Source) {
			mClosedByBackButton = ((Source)caller).isClosedByBackButton();	
		}
		
		mDelegate.onClosed(screen, caller);
	}

	@Override
	public void onClicked(String screen, Object caller) {
		
		mDelegate.onClicked(screen, caller);
	}

	@Override
	public boolean show(String location) {
		// Cleared on each show, so a value left by an earlier close is not reported.
		mClosedByBackButton = false;
		boolean retVal;
		Pair<Boolean, Boolean> response = mResponseForLocation.get(location);
		
		if (response == null) {
			retVal = mChartboost.show(location);
		}
		else{
			// The promotion page is tried first, and Chartboost only if it shows nothing. The
			// source that showed has its flag cleared, so it must answer a new load before it
			// counts again. Example: with flags (true,true), the promotion page fails to show and
			// Chartboost shows, so (true,false) is stored.
			retVal = mPromotionPage.show(location);
			boolean promoPageResponse = response.first;
			boolean chartboostResponse = response.second;
			
			if (retVal == false) {
				retVal = mChartboost.show(location);
				
				if (retVal == true) {
					chartboostResponse = false;	
				}	
			}
			else{
				promoPageResponse = false;
			}
			
			mResponseForLocation.put(location, new Pair<Boolean, Boolean>(promoPageResponse, chartboostResponse));
		}
		
		return retVal;
	}

	@Override
	public boolean isLocationReady(String location) {
		Pair<Boolean, Boolean> response = mResponseForLocation.get(location);
		
		// Chartboost counts as the fallback only after the promotion page has answered for this
		// location. Before that, a location with an entry is ready only if the promotion page is.
		return response == null ? mChartboost.isLocationReady(location) 
				: mPromotionPage.isLocationReady(location) ? true : response.first ? mChartboost.isLocationReady(location) : false;
	}

	@Override
	public boolean close() {
		return false;
	}

	@Override
	public void enable(boolean e) {
		mChartboost.enable(e);
		mPromotionPage.enable(e);
	}

	@Override
	public boolean isClosedByBackButton() {
		return mClosedByBackButton;
	}
	
	@Override
	public void setLocations(Map<String, Set<String>> locations) {
		
		mLocations = locations;
		// Drops every flag, including those of earlier locations, so every answer must come again.
		mResponseForLocation.clear();
		mPromotionPage.setLocations(locations);

		// Both keys must be present. Promotion page locations are added in place to the Chartboost
		// set of the given map, so Chartboost also loads them as the fallback.
		Set<String> cbLocations = locations.get("chartboost");
		Set<String> ppLocations = locations.get("promotionPage");
		
		for (String location : ppLocations) {
			if (!cbLocations.contains(location)) {
				cbLocations.add(location);
			}
			
			mResponseForLocation.put(location, new Pair<Boolean, Boolean>(false, false));
		}
		
		// Chartboost receives only its own key, whose set now includes the promotion page
		// locations.
		Map<String, Set<String>> locationsMap = new HashMap<String, Set<String>>();
		locationsMap.put("chartboost", cbLocations);		
		mChartboost.setLocations(locationsMap);		
	}
	
	@Override
	public int getFirstDisplayAtSession(String screen) {
		Pair<Boolean, Boolean> response = mResponseForLocation.get(screen);
		
		// Counters route like show: locations with an entry use the promotion page, all others use
		// Chartboost.
		return response == null ? mChartboost.getFirstDisplayAtSession(screen) : mPromotionPage.getFirstDisplayAtSession(screen);
	}
	
	@Override
	public int getTotalNumOfAppearancesInSession(String location) {
		Pair<Boolean, Boolean> response = mResponseForLocation.get(location);
		return response == null ? mChartboost.getTotalNumOfAppearancesInSession(location) : mPromotionPage.getTotalNumOfAppearancesInSession(location);
	}
	
	@Override
	public int getConfiguredNumOfAppearancesInSession(String location) {
		Pair<Boolean, Boolean> response = mResponseForLocation.get(location);
		// The location is not passed on; the chosen inner source is queried with null.
		return response == null ? mChartboost.getConfiguredNumOfAppearancesInSession(null) : mPromotionPage.getConfiguredNumOfAppearancesInSession(null);
	}
	
	@Override
	public void setFirstDisplayAtSession(int firstDisplayAtSession, String source) {
		// source is either a source name or a location. A location is routed by whether it has an
		// entry, and the inner call receives null in every branch.
		if (source.equals("chartboost") ) {
			mChartboost.setFirstDisplayAtSession(firstDisplayAtSession, null);
		}
		else if (source.equals("promotionPage") ){
			mPromotionPage.setFirstDisplayAtSession(firstDisplayAtSession, null);
		}
		else {
			Pair<Boolean, Boolean> response = mResponseForLocation.get(source);
			if (response == null) {
				mChartboost.setFirstDisplayAtSession(firstDisplayAtSession, null);
			}
			else{
				mPromotionPage.setFirstDisplayAtSession(firstDisplayAtSession, null);					
			}
			
		}
	}
	
	@Override
	public void setConfiguredNumOfAppearancesInSession(int configuredNumOfAppearancesInSession, String source) {
		// Same routing as setFirstDisplayAtSession, by source name or by location entry.
		if (source.equals("chartboost") ) {
			mChartboost.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
		}
		else if (source.equals("promotionPage") ){
			mPromotionPage.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
		}
		else {
			Pair<Boolean, Boolean> response = mResponseForLocation.get(source);
			if (response == null) {
				mChartboost.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);
			}
			else{
				mPromotionPage.setConfiguredNumOfAppearancesInSession(configuredNumOfAppearancesInSession, null);					
			}
			
		}
	}
	
	@Override
	public void resetTotalNumOfAppearancesInSession(String source) {
		// Same routing again; the reset reaches only the one inner source chosen.
		if (source.equals("chartboost") ) {
			mChartboost.resetTotalNumOfAppearancesInSession(null);
		}
		else if (source.equals("promotionPage") ){
			mPromotionPage.resetTotalNumOfAppearancesInSession(null);
		}
		else {
			Pair<Boolean, Boolean> response = mResponseForLocation.get(source);
			if (response == null) {
				mChartboost.resetTotalNumOfAppearancesInSession(null);
			}
			else{
				mPromotionPage.resetTotalNumOfAppearancesInSession(null);					
			}
			
		}
	}
	
	@Override
	public void incrementTotalNumOfAppearancesInSession(String source) {
		// Same routing; a location with an entry increments the promotion page counter, any other
		// location the Chartboost counter.
		if (source.equals("chartboost") ) {
			mChartboost.incrementTotalNumOfAppearancesInSession(null);
		}
		else if (source.equals("promotionPage") ){
			mPromotionPage.incrementTotalNumOfAppearancesInSession(null);
		}
		else {
			Pair<Boolean, Boolean> response = mResponseForLocation.get(source);
			if (response == null) {
				mChartboost.incrementTotalNumOfAppearancesInSession(null);
			}
			else{
				mPromotionPage.incrementTotalNumOfAppearancesInSession(null);					
			}
			
		}
	}
}
