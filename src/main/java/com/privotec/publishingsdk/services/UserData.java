/*
 * Gives the user's id as a single string.
 */
package com.privotec.publishingsdk.services;

public interface UserData {
    String getUserId();
}
