/*
 * Adds nothing to the JSON object; it only logs that new-user mode is off, and it always returns
 * true.
 */
package app.device.params;

import android.annotation.SuppressLint;
import android.app.Application;

import core.Logger2;

import org.json.JSONObject;

public final class NewUserModeCollector extends ParamCollector {
    public Application application;

    @Override
    @SuppressLint({"MissingPermission"})
    public final boolean fill(JSONObject jSONObject) {
        // Logging errors are swallowed so that fill still succeeds.
        try {
            DeviceRegisterParams.logUserMode(this.application);
            if (Logger2.debugEnabled) {
                Logger2.log("new user mode = false", null);
            }
        } catch (Throwable th) {
        }
        return true;
    }

    public NewUserModeCollector(boolean z, boolean z2) {
        super(z, z2);
    }
}
