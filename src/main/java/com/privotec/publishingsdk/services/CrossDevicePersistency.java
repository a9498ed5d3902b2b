/*
 * Declares no methods, so it serves only as a type name.
 */
package com.privotec.publishingsdk.services;

public interface CrossDevicePersistency {
}
