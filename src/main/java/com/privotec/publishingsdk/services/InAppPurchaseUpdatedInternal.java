/*
 * A single callback announcing that in-app purchase state has been updated.
 */
package com.privotec.publishingsdk.services;

public interface InAppPurchaseUpdatedInternal {
    void inAppPurchaseUpdated();
}
