// Stand-in for the AdColony SDK's zone, handed over when a request is not filled.
package com.adcolony.sdk;

/**
 * Has no members here, unlike the SDK's zone, which reports its id.
 */
public class AdColonyZone {
	AdColonyZone() {
	}
}
