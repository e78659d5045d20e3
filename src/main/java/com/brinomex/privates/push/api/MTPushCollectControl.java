/*
 * Holds the GAID collection switch, which starts enabled and changes only through setGaid; getAid
 * always returns false, and setAid only logs a warning.
 */
package com.brinomex.privates.push.api;

import com.brinomex.privates.common.log.MTCommonLog;

public class MTPushCollectControl {

    private static final String TAG = "MTPushCollectControl";

    private boolean gaid = true;

    @Deprecated
    public boolean getAid() {
        return false;
    }

    public boolean getGaid() {
        return gaid;
    }

    @Deprecated
    public void setAid(boolean enable) {
        MTCommonLog.w(TAG, "setAid is deprecated and has no effect: Android ID is no longer collected.");
    }

    public void setGaid(boolean gaid) {
        this.gaid = gaid;
    }

    /**
     * String keys for the two switches; nothing in this class reads them.
     */
    public interface Type {
        String AID = "aid";

        String GAID = "gaid";
    }
}
