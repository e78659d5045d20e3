/*
 * Mutable settings for GUI-control requests: a device string, for which the DEVICE_ constants give
 * two values, an optional round limit, a flag for saving base64 requests, and a map of extra
 * parameters. Builder writes into its own private instance, and build returns a copy made by the
 * copy constructor, so each built object is detached from the builder. Callers see extraParams
 * only as a read-only view and change it through putExtraParam and removeExtraParam.
 */
package com.pellanex.sdk.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GuiControlConfig {
    public static final String DEVICE_PHONE = "phone";
    public static final String DEVICE_TABLET = "tablet";

    private String device;
    /**
     * Null means not set; no range is enforced here.
     */
    private Integer maxRound;
    private final Map<String, Object> extraParams = new HashMap<>();
    private boolean saveBase64RequestEnabled = false;

    public GuiControlConfig() {
    }

    /**
     * A null source leaves every field at its default.
     */
    public GuiControlConfig(GuiControlConfig source) {
        if (source == null) {
            return;
        }
        this.device = source.device;
        this.maxRound = source.maxRound;
        this.saveBase64RequestEnabled = source.saveBase64RequestEnabled;
        // The map gets its own entries, but the values are the same object references as in the
        // source.
        this.extraParams.putAll(source.extraParams);
    }

    public GuiControlConfig(String device, Integer maxRound) {
        this.device = device;
        this.maxRound = maxRound;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static GuiControlConfig of(String device, Integer maxRound) {
        return new GuiControlConfig(device, maxRound);
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public Map<String, Object> getExtraParams() {
        // Read-only view backed by the live map, so later puts show through it; writing through
        // the view throws UnsupportedOperationException.
        return Collections.unmodifiableMap(extraParams);
    }

    public void putExtraParam(String key, Object value) {
        // Null or empty keys are ignored silently; a null value removes the key instead of storing
        // null, so the map never holds null values.
        if (key == null || key.length() == 0) {
            return;
        }
        if (value == null) {
            extraParams.remove(key);
        } else {
            extraParams.put(key, value);
        }
    }

    public void removeExtraParam(String key) {
        // Unlike putExtraParam, an empty key still reaches remove, which finds nothing since such
        // a key is never stored.
        if (key == null) {
            return;
        }
        extraParams.remove(key);
    }

    public Integer getMaxRound() {
        return maxRound;
    }

    public void setMaxRound(Integer maxRound) {
        this.maxRound = maxRound;
    }

    public boolean isSaveBase64RequestEnabled() {
        return saveBase64RequestEnabled;
    }

    public void setSaveBase64RequestEnabled(boolean saveBase64RequestEnabled) {
        this.saveBase64RequestEnabled = saveBase64RequestEnabled;
    }

    public static class Builder {
        private final GuiControlConfig config = new GuiControlConfig();

        public Builder device(String device) {
            config.setDevice(device);
            return this;
        }

        public Builder maxRound(Integer maxRound) {
            config.setMaxRound(maxRound);
            return this;
        }

        public Builder saveBase64RequestEnabled(boolean enabled) {
            config.setSaveBase64RequestEnabled(enabled);
            return this;
        }

        public Builder extraParam(String key, Object value) {
            config.putExtraParam(key, value);
            return this;
        }

        public GuiControlConfig build() {
            // Returning a copy lets the same builder keep producing configs that do not share
            // state.
            return new GuiControlConfig(config);
        }
    }
}
