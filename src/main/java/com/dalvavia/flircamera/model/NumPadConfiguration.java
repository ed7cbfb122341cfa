/*
 * Immutable settings for a numeric input pad, built through Builder so that only the needed values
 * are given.
 */
package com.dalvavia.flircamera.model;

import com.dalvavia.flircamera.NumPadEventListener;
import com.dalvavia.flircamera.manager.ConfigurationManager;

public class NumPadConfiguration {

    public final float sourceValue;
    public final NumPadEventListener listener;
    public final ConfigurationManager.ConfigurationKeys key;
    public final int decimals;
    public final float max;
    public final float min;
    public final String description;
    public final boolean showNegative;

    private NumPadConfiguration(final Builder builder) {
        this.sourceValue = builder.sourceValue;
        this.description = builder.description;
        this.listener = builder.listener;
        this.key = builder.key;
        this.decimals = builder.decimals;
        this.max = builder.max;
        this.min = builder.min;
        this.showNegative = builder.showNegative;
    }

    /**
     * Unset values default to sourceValue 0, decimals 2, min 0, max 1, showNegative false and null
     * description, listener and key; min is not checked against max.
     */
    public static class Builder {
        private float sourceValue;
        private String description;
        private NumPadEventListener listener;
        private ConfigurationManager.ConfigurationKeys key;
        private int decimals = 2;
        private float max = 1;
        private float min = 0;
        private boolean showNegative;

        public Builder sourceValue(final float value) {
            sourceValue = value;

            return this;
        }

        public Builder description(final String value) {
            description = value;

            return this;
        }

        public Builder listener(final NumPadEventListener value) {
            listener = value;

            return this;
        }

        public Builder key(final ConfigurationManager.ConfigurationKeys value) {
            key = value;

            return this;
        }

        public Builder decimals(final int value) {
            decimals = value;

            return this;
        }

        public Builder max(final float value) {
            max = value;

            return this;
        }

        /**
         * Takes an int, so only whole numbers can be given as the minimum; the value is widened to
         * float.
         */
        public Builder min(final int value) {
            min = value;

            return this;
        }

        public Builder showNegative(final boolean value) {
            showNegative = value;

            return this;
        }

        public NumPadConfiguration build() {
            return new NumPadConfiguration(this);
        }
    }
}
