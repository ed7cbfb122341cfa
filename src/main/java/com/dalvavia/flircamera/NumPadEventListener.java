package com.dalvavia.flircamera;

import com.dalvavia.flircamera.manager.ConfigurationManager;

/**
 * Event handler for numpad events
 */
public interface NumPadEventListener {
    /**
     * called when configuration changed
     */
    void onValueChanged(ConfigurationManager.ConfigurationKeys key, float newValue);
}
