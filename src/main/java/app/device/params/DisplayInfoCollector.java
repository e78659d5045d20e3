/*
 * Fills a JSON object with the raw density dpi, a density bucket name and the pixel resolution of
 * the application's display. Density comes from the resource display metrics. Resolution uses the
 * default display's real metrics, or the resource metrics when there is no default display.
 */
package app.device.params;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class DisplayInfoCollector extends ParamCollector {

    public final Application application;

    public DisplayInfoCollector(Application application) {
        super(true, false);
        this.application = application;
    }

    @Override
    public final boolean fill(JSONObject params) throws JSONException {
        String displayDensity;
        int displayWidth = 0;
        int densityDpi = this.application.getResources().getDisplayMetrics().densityDpi;
        // Only the exact dpi values listed get a named bucket; any other value, such as 160 or
        // 213, falls to mdpi, while 300 lands in xhdpi.
        switch (densityDpi) {
            case 120:
                displayDensity = "ldpi";
                break;
            case 240:
                displayDensity = "hdpi";
                break;
            case 320:
            case 280:
            case 300:
            case 260:
                displayDensity = "xhdpi";
                break;
            case 480:
            case 420:
            case 400:
            case 440:
            case 360:
            case 340:
                displayDensity = "xxhdpi";
                break;
            case 640:
            case 560:
                displayDensity = "xxxhdpi";
                break;
            default:
                displayDensity = "mdpi";
                break;
        }
        params.put("density_dpi", densityDpi);
        params.put("display_density", displayDensity);
        int displayHeight = 0;
        WindowManager windowManager = (WindowManager) this.application.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        Display defaultDisplay = windowManager.getDefaultDisplay();
        // Any failure while reading metrics is printed and swallowed, leaving width and height at
        // 0, so the resolution becomes "0x0".
        try {
            if (defaultDisplay == null) {
                DisplayMetrics displayMetrics = this.application.getResources().getDisplayMetrics();
                if (displayMetrics != null) {
                    displayWidth = displayMetrics.widthPixels;
                    displayHeight = displayMetrics.heightPixels;
                }
            } else {
                // Real metrics do not subtract system decoration areas, so these sizes can be
                // larger than the resource metrics.
                defaultDisplay.getRealMetrics(outMetrics);
                displayWidth = outMetrics.widthPixels;
                displayHeight = outMetrics.heightPixels;
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
        // For a display 1080 pixels wide and 2400 high, this yields "2400x1080".
        int[] resolution = {displayWidth, displayHeight};
        // Reported as height x width
        params.put("resolution", resolution[1] + "x" + resolution[0]);
        // Returns true even when reading the metrics failed.
        return true;
    }
}
