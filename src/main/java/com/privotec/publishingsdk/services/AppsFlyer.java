/*
 * Takes a purchase's price and currency, both passed as strings.
 */
package com.privotec.publishingsdk.services;

public interface AppsFlyer {
    void reportPurchase(String price, String currency);
}
