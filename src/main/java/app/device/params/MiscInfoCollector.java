/*
 * One collector whose mode decides what it adds to the JSON object. Mode 0 adds the network access
 * name, and mode 1 adds an MD5 hex hash of the app's first signing signature. Any other mode adds
 * a value read through CdidReader. The source must be an Application for modes 0 and 1, and a
 * RegisterConfig otherwise. Every mode returns true, even when nothing was added.
 */
package app.device.params;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.SystemClock;
import android.text.TextUtils;

import cdid.CdidModule;
import cdid.CdidReader;
import codec.HexUtils;
import core.Component;
import core.Logger2;
import utils.NetworkUtils;
import utils.PackageUtils;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

public final class MiscInfoCollector extends ParamCollector {
    public final int mode;
    /**
     * In mode 0 the cast to Application sits outside any try, so a wrong source type throws
     * ClassCastException. In the other modes that error is caught.
     */
    public final Object source;

    public MiscInfoCollector(int mode, Object source) {
        super(true, false);
        this.mode = mode;
        this.source = source;
    }

    @Override
    public final boolean fill(JSONObject jSONObject) throws JSONException {
        switch (this.mode) {
            case 0:
                ParamUtils.putValue("access", NetworkUtils.toAccessName(NetworkUtils.getNetworkType((Application) this.source)), jSONObject);
                return true;
            case 1:
                String str = null;
                PackageInfo packageInfo = null;
                try {
                    // Flag 64 is PackageManager.GET_SIGNATURES, so the result holds signatures; a
                    // lookup error is logged and leaves packageInfo null.
                    packageInfo = PackageUtils.getPackageInfo(64, ((Application) this.source).getPackageName(), (Context) (Application) this.source);
                } catch (Throwable th) {
                    Logger2.error(th);
                }
                // Goes on only when a non-null first signature exists; otherwise sig_hash is left
                // out.
                if (!(packageInfo == null || packageInfo.signatures == null || packageInfo.signatures.length <= 0 || packageInfo.signatures[0] == null)) {
                    byte[] byteArray = packageInfo.signatures[0].toByteArray();
                    if (byteArray != null) {
                        try {
                            // Empty signature bytes or a digest failure leave str null, so no key
                            // is written.
                            if (byteArray.length != 0) {
                                MessageDigest instance = MessageDigest.getInstance("MD5");
                                instance.update(byteArray);
                                str = HexUtils.toHex(instance.digest());
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                if (str != null) {
                    jSONObject.put("sig_hash", str);
                }
                return true;
            default:
                try {
                    Object[] args = {((RegisterConfig) this.source).cdidSource};
                    Component component = CdidModule.component;
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    String str4 = (String) CdidReader.instance.read(args);
                    long elapsedRealtime2 = SystemClock.elapsedRealtime();
                    // A null or empty read still writes the cdid key as an empty string, but a
                    // thrown error skips the key.
                    if (!TextUtils.isEmpty(str4)) {
                        jSONObject.put("cdid", str4);
                    } else {
                        jSONObject.put("cdid", "");
                    }
                } catch (Throwable th2) {
                }
                return true;
        }
    }

    /**
     * Fixes the mode at 0 (network access) and sets allowNullContext to true.
     */
    public MiscInfoCollector(Application source) {
        super(true, true);
        this.mode = 0;
        this.source = source;
    }
}
