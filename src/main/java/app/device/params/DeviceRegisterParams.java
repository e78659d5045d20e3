/*
 * Keeps a shared, thread-safe map from register configs to parameter objects, each of which
 * carries a config and a user store.
 */
package app.device.params;

import android.content.Context;

import core.DeviceConfig;
import core.Logger2;
import data.UserStore;

import java.util.concurrent.ConcurrentHashMap;

public final class DeviceRegisterParams {
    public static volatile ConcurrentHashMap<RegisterConfig, DeviceRegisterParams> instances = new ConcurrentHashMap();
    public volatile DeviceConfig config;
    public UserStore userStore;

    /**
     * Only logs, with the context joined into the message and the mode given as false.
     */
    public static void logUserMode(Context context) {
        Logger2.log("DeviceRegisterParameterFactory isNewUserMode false. context=" + context + " isDebugChannel()=false", null);
    }
}
