/*
 * Holder-class singleton: INSTANCE is built on first access to InstanceHolder, and ApmContext.app
 * is read for the "monitor_config" preferences at that moment only.
 */
package monitor;

import android.content.SharedPreferences;

import app.apm.ApmContext;

import storage.PreferencesProvider;

public final class MonitorConfig {
    public final SharedPreferences preferences = PreferencesProvider.get(ApmContext.app, "monitor_config");

    public static final class InstanceHolder {
        public static final MonitorConfig INSTANCE = new MonitorConfig();
    }

}
