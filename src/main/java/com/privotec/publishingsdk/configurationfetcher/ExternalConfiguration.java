package com.privotec.publishingsdk.configurationfetcher;

import com.privotec.publishingsdk.services.ExternalConfigurationService;

import java.util.Map;

/**
 * Holds psdk.json's externalConfiguration section (null when there is none).
 */
public class ExternalConfiguration implements ExternalConfigurationService {
    /**
     * Held as given and may be null.
     */
    private final Map<String, Object> mConfig;

    public ExternalConfiguration(Map<String, Object> config) {
        mConfig = config;
    }
}
