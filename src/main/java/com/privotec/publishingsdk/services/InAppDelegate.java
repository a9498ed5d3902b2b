/*
 * Game-side purchase hooks: scene name, currency balance, and purchases either by product or by
 * item, amount and currency.
 */
package com.privotec.publishingsdk.services;

public interface InAppDelegate {
    String getSceneName();
    int getCurrencyBalance(String currencyId);
    void purchase(String productId);
    void purchase(String itemId, int amount, String currencyId);
}
