/*
 * Returns one user id: read from local storage, or else made as a random UUID and saved there,
 * then kept in memory for later calls.
 */
package com.privotec.publishingsdk.services;

import com.privotec.publishingsdk.core.ServiceManager;
import com.privotec.publishingsdk.core.utils.LocalStorage;

import java.util.UUID;

/**
 * The user's id: made on first use and kept across runs.
 */
public class UserDataImpl implements UserData {
    private static final String KEY_USER_ID = "psdkUserId";

    private String mUserId;

    @Override
    public synchronized String getUserId() {
        // The method is synchronized, so two first calls cannot each make and store a different
        // id.
        if (mUserId == null) {
            LocalStorage localStorage = new LocalStorage(ServiceManager.instance().getAppLifeCycleMgr().getActivity());
            mUserId = localStorage.getString(KEY_USER_ID);
            if (mUserId == null) {
                mUserId = UUID.randomUUID().toString();
                localStorage.setString(KEY_USER_ID, mUserId);
            }
        }
        return mUserId;
    }
}
