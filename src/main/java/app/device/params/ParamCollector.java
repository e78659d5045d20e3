/*
 * Base for collectors that each add keys to a shared JSON object through fill, with flags set at
 * construction.
 */
package app.device.params;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParamCollector {
    public boolean enabled;
    public boolean runOnMainThread;
    public boolean allowNullContext;

    public ParamCollector(boolean z, boolean z2) {
        this.runOnMainThread = z;
        this.allowNullContext = z2;
    }

    public abstract boolean fill(JSONObject jSONObject) throws JSONException;

    public ParamCollector() {
    }
}
