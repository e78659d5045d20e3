/*
 * Payload with final fields holding two maps and a visibility flag; the maps are stored by
 * reference as passed, so later changes to them show through.
 */
package floatwindow;

import bridge.Payload;

import java.util.Map;

public final class FloatWindowParams implements Payload {

    public final Map params;
    public final Map extras;
    public final boolean visible;

    public FloatWindowParams(Map params, Map extras, boolean visible) {
        this.params = params;
        this.extras = extras;
        this.visible = visible;
    }

}
