/*
 * The kinds of resume AppLifeCycleMgr reports: plain resume, new session, app restart.
 */
package com.privotec.publishingsdk.core;

public enum AppLifeCycleResumeState {
    ALCRS_RESUME,
    ALCRS_NEW_SESSION,
    ALCRS_RESTART_APP
}
