/*
 * Lets a service be switched off through one call that takes no arguments.
 */
package com.privotec.publishingsdk.services;

public interface InternalDisableable {
    void disable();
}
