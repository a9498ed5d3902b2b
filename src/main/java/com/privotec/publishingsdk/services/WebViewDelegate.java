package com.privotec.publishingsdk.services;

public interface WebViewDelegate {
    void onPlaySound(String path);
    void onStartAnimationEnded();
}
