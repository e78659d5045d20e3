/*
 * Holds the channel and text settings for a keep-alive notification, built only through Builder.
 * Builder starts from defaults, lets callers override any field with chained setters, and refuses
 * to build until an icon is set. The built object is immutable and exposes its values through
 * getters.
 */
package com.pellanex.sdk.core.keepalive;

import android.app.NotificationManager;

/**
 * Configuration for the keep-alive notification
 */
public class NotificationConfig {
    private final String channelId;
    private final String channelName;
    private final int importance;
    private final int iconResId;
    private final String title;
    private final String content;

    /**
     * Copies the Builder's fields once, so later setter calls on the same Builder do not change a
     * config that was already built.
     */
    private NotificationConfig(Builder builder) {
        this.channelId = builder.channelId;
        this.channelName = builder.channelName;
        this.importance = builder.importance;
        this.iconResId = builder.iconResId;
        this.title = builder.title;
        this.content = builder.content;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public int getImportance() {
        return importance;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public static class Builder {
        private String channelId = "KeepAliveChannel";
        private String channelName = "Background Service";
        /**
         * Low importance is the default; setImportance accepts any int without checking it against
         * NotificationManager's levels.
         */
        private int importance = NotificationManager.IMPORTANCE_LOW;
        /**
         * Left at 0 unless setIconResId is called; build treats 0 as unset.
         */
        private int iconResId;
        private String title = "Service Running";
        private String content = "Keeping app alive";

        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        public Builder setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Builder setImportance(int importance) {
            this.importance = importance;
            return this;
        }

        public Builder setIconResId(int iconResId) {
            this.iconResId = iconResId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setContent(String content) {
            this.content = content;
            return this;
        }

        /**
         * Only the icon is validated; null or empty strings passed to the other setters go through
         * unchanged. Example: new Builder().build() throws because iconResId is still 0.
         */
        public NotificationConfig build() {
            if (iconResId == 0) {
                throw new IllegalArgumentException("Notification icon must be set");
            }
            return new NotificationConfig(this);
        }
    }
}
