package com.pellanex.sdk.core.keepalive;

import android.app.Activity;
import android.content.Context;

/**
 * Interface for keep-alive service management.
 */
public interface IKeepAlive {

    /**
     * Set the notification configuration for the service.
     *
     * @param configuration the notification configuration to be used
     */
    void setNotificationConfig(NotificationConfig configuration);

    /**
     * Start the keep-alive service.
     *
     * @param context the context used to start the service
     */
    void startKeepAlive(Context context);

    /**
     * Stop the keep-alive service.
     *
     * @param context the context used to stop the service
     */
    void stopKeepAlive(Context context);

    /**
     * Check whether the app is ignoring battery optimizations.
     *
     * @param context the context
     * @return true if battery optimizations are ignored for the app
     */
    boolean isIgnoringBatteryOptimizations(Context context);

    /**
     * Open system settings to let the user disable battery optimizations for the app.
     *
     * @param context the activity used to launch the system settings
     */
    void jumpToSettings(Activity context);
}
