package com.dalvavia.flircamera;

import com.dalvavia.flircamera.model.Configuration;

/**
 * Event handler for configuration events
 */
public interface ConfigurationChangedListener {
    /**
     * called when configuration changed
     */
    void onConfigurationChanged(Configuration configuration);
}
