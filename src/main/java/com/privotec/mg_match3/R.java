package com.privotec.mg_match3;

/**
 * Wrapper class for the Android resources system
 */
public final class R {
}
