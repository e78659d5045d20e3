/*
 * Holds reusable drawing state for a shadow: a path, four paints, and three black colours with
 * alpha 68, 20 and 0 for ambient shading. The colour and gradient-stop arrays are static and
 * shared by all instances.
 */
package ui.shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import androidx.core.graphics.ColorUtils;

public final class ShadowPainter {
    public static final int[] startColors;
    public static final float[] startPositions;
    public static final int[] endColors;
    public static final float[] endPositions;
    public final Path path;
    public final Paint clearPaint;
    public final Paint ambientPaint;
    public final Paint penPaint;
    public final Paint outlinePaint;

    public final int ambientStartColor;
    public final int ambientMidColor;
    public final int ambientEndColor;

    static {
        // The colour arrays start zero-filled. Their lengths match the position arrays, three and
        // four entries.
        startColors = new int[3];
        startPositions = new float[]{0.0f, 0.5f, 1.0f};
        endColors = new int[4];
        // The end stops begin with two entries at 0.0, ahead of the 0.5 and 1.0 stops.
        endPositions = new float[]{0.0f, 0.0f, 0.5f, 1.0f};
    }

    public ShadowPainter() {
        this.path = new Path();
        this.clearPaint = new Paint();
        this.ambientPaint = new Paint();
        this.ambientStartColor = ColorUtils.setAlphaComponent(Color.BLACK, 68);
        this.ambientMidColor = ColorUtils.setAlphaComponent(Color.BLACK, 20);
        this.ambientEndColor = ColorUtils.setAlphaComponent(Color.BLACK, 0);
        this.ambientPaint.setColor(ambientStartColor);
        this.clearPaint.setColor(Color.TRANSPARENT);
        penPaint = new Paint(Paint.DITHER_FLAG);
        penPaint.setStyle(Paint.Style.FILL);
        // The copy takes penPaint's dither flag and fill style as they are now; later changes to
        // penPaint do not carry over.
        outlinePaint = new Paint(penPaint);
    }
}
