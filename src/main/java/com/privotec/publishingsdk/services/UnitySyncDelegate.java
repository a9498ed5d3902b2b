/*
 * Sends a method name and a message, either with or without a string reply.
 */
package com.privotec.publishingsdk.services;

public interface UnitySyncDelegate {
    void sendSyncMessage(String method, String msg);
    String sendSyncMessageWithReturn(String method, String msg);
}
