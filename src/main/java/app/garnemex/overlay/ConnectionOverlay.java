/*
 * Builds and tears down a floating panel of Android views that shows a row of battery-style items,
 * each with an icon, a bold value and a label, sized from a style map that falls back to built-in
 * defaults. buildItemView picks each icon in a fixed order: a recoloured SVG in a WebView, then an
 * animated GIF, then a downsampled bitmap, then a drawn placeholder. hide removes the panel from
 * the WindowManager, either at once or after a fade-and-slide animation. Both paths then reset the
 * shared flags and reply once to the pending MethodChannel result with false.
 * ClippedBackgroundLayout and BatteryIconView are the custom views that draw the panel background
 * and the placeholder icons.
 */
package app.garnemex.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.fentelix.ruoshui.client.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;
import pl.droidsonroids.gif.GifDrawable;

public final class ConnectionOverlay {
  /**
   * Log tag for the warnings written when an SVG, GIF or bitmap fails to load.
   */
  private static final String TAG = "GarneMexOverlay";

  public final MainActivity activity;
  /**
   * Handler bound to the main looper, so runnables posted to it run on the UI thread.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());
  public boolean enabled = true;
  /**
   * A null source map makes every readFloat call return its fallback, so the overlay starts with
   * the default style.
   */
  public OverlayStyle style = new OverlayStyle(null);
  public WindowManager windowManager;
  /**
   * A null value means no panel is present; hide and removeOverlay check it before touching the
   * view.
   */
  public LinearLayout overlayLayout;
  public WindowManager.LayoutParams layoutParams;
  public boolean showing;
  /**
   * Set for the whole exit animation, so further hide calls are ignored until the end action
   * clears it.
   */
  public boolean hiding;
  /**
   * Replied to at most once, because finish clears it before calling success.
   */
  public MethodChannel.Result pendingCallback;

  public ConnectionOverlay(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Linear scan that returns the first item whose kind equals the argument, or null when none
   * does. Items with a null kind never match, but a null argument throws.
   */
  public static OverlayItem findItemByKind(String kind, ArrayList<OverlayItem> items) {
    for (OverlayItem item : items) {
      if (kind.equals(item.kind)) {
        return item;
      }
    }
    return null;
  }

  /**
   * A Boolean is returned as is, and the text "true" or "false" is accepted in any case. Anything
   * else, such as "1", "yes" or null, gives the fallback.
   */
  public static boolean toBoolean(Object value, boolean fallback) {
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    if (value != null) {
      String text = value.toString();
      if ("true".equalsIgnoreCase(text)) {
        return true;
      }
      if ("false".equalsIgnoreCase(text)) {
        return false;
      }
    }
    return fallback;
  }

  /**
   * Builds one vertical column: an icon holder, a bold value line and a single-line label. Every
   * size from the style is multiplied by scale before dp conversion.
   */
  public final LinearLayout buildItemView(
      OverlayItem item,
      int valueColor,
      int labelColor,
      float scale) {
    // With useSecondaryColor set, the value text, the SVG recolour and the placeholder all use the
    // label colour.
    if (item.useSecondaryColor) {
      valueColor = labelColor;
    }
    LinearLayout itemLayout = new LinearLayout(activity);
    itemLayout.setOrientation(LinearLayout.VERTICAL);
    itemLayout.setGravity(Gravity.CENTER);
    itemLayout.setClipChildren(false);
    itemLayout.setClipToPadding(false);
    itemLayout.setPadding(dp(scale * 4f), 0, dp(scale * 4f), 0);

    String kind = item.kind;
    boolean isCharge = "charge".equals(kind);
    // Only the kind "charge" uses the case image size, and every other kind uses the earbud size.
    float baseWidth = isCharge ? style.caseImageWidth : style.earbudImageWidth;
    float baseHeight = isCharge ? style.caseImageHeight : style.earbudImageHeight;
    int iconWidth = dp(baseWidth * scale);
    int iconHeight = dp(baseHeight * scale);
    // The padding counts on both sides, so it is doubled. For example, with width 63, scale 1,
    // density 2 and padding 5, iconWidth is 126, padding is 20 and innerWidth is 106.
    int padding = dp(style.nativeImagePadding * scale) * 2;
    // The clamp keeps the child size at least 1 px when the padding is larger than the icon.
    int innerWidth = Math.max(1, iconWidth - padding);
    int innerHeight = Math.max(1, iconHeight - padding);

    FrameLayout iconHolder = new FrameLayout(activity);
    iconHolder.setClipChildren(false);
    iconHolder.setClipToPadding(false);

    String imagePath = item.imagePath;
    // stringOrDefault turns both null and the literal text "null" into an empty path, which skips
    // the SVG branch.
    String resolvedPath = stringOrDefault(imagePath, "").trim();
    WebView webView = null;
    // The extension check ignores case. An SVG with an unknown imageSource leaves svgData null,
    // and because loadGif needs ".gif" and loadBitmap rejects ".svg", such an item ends up with
    // the drawn placeholder.
    if (!resolvedPath.isEmpty() && resolvedPath.toLowerCase().endsWith(".svg")) {
      String imageSource = item.imageSource;
      String svgData = null;
      if ("file".equals(imageSource)) {
        File svgFile = new File(resolvedPath);
        if (svgFile.exists() && svgFile.isFile()) {
          try (InputStream inputStream = new FileInputStream(svgFile)) {
            svgData = readStream(inputStream);
          } catch (IOException error) {
            Log.w(TAG, "read connection overlay svg failed: " + resolvedPath, error);
            svgData = null;
          }
        }
      } else if ("asset".equals(imageSource) || "resource".equals(imageSource)) {
        String assetPath = resolvedPath.trim();
        // Try the plain asset path first, then the Flutter asset bundle.
        String[] candidates = {assetPath, "flutter_assets/" + assetPath};
        // The loop stops at the first candidate that opens. An IOException resets svgData so that
        // the next candidate is tried.
        for (String candidate : candidates) {
          try (InputStream inputStream = activity.getAssets().open(candidate)) {
            svgData = readStream(inputStream);
          } catch (IOException ignored) {
            svgData = null;
          }
          if (svgData != null) {
            break;
          }
        }
      }
      // SVG text that is blank is treated the same as missing text.
      if (svgData != null && !svgData.trim().isEmpty()) {
        // The template grey (#7f7f7f) is recoloured to the item colour.
        String colorHex = String.format("#%02X%02X%02X", Color.red(valueColor), Color.green(valueColor), Color.blue(valueColor));
        String rgbaToken = "rgba(" + Color.red(valueColor) + ", " + Color.green(valueColor) + ", " + Color.blue(valueColor) + ",";
        // The SVG is embedded as a base64 data URI in a transparent, full-size page. object-fit:
        // contain then scales it to fit the WebView bounds without distortion.
        String html = "<!doctype html><html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>"
            + "<style>"
            + "html,body{margin:0;padding:0;width:100%;height:100%;overflow:hidden;background:transparent;}"
            + "img{display:block;width:100%;height:100%;object-fit:contain;}"
            + "</style></head><body><img src=\"data:image/svg+xml;base64,"
            + Base64.encodeToString(
            svgData
              .replace("#7f7f7f", colorHex)
              .replace("#7F7F7F", colorHex)
              .replace("rgba(127, 127, 127,", rgbaToken)
              .replace("rgba(127,127,127,", rgbaToken)
                .getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP)
                + "\"/></body></html>";
        // The WebView is made non-focusable, non-clickable and scroll-bar free, and JavaScript is
        // off, so it works only as a static image.
        webView = new WebView(activity);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setFocusable(false);
        webView.setFocusableInTouchMode(false);
        webView.setClickable(false);
        webView.getSettings().setJavaScriptEnabled(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
      }
    }
    if (webView != null) {
      iconHolder.addView(
          webView,
          new FrameLayout.LayoutParams(innerWidth, innerHeight, Gravity.CENTER));
    } else {
      // Reached when there is no usable SVG, so a GIF is tried next, and then a bitmap decoded
      // near the inner size.
      GifDrawable gifDrawable = loadGif(imagePath);
      if (gifDrawable != null) {
        ImageView gifImageView = new ImageView(activity);
        gifImageView.setImageDrawable(gifDrawable);
        gifImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        gifImageView.setAdjustViewBounds(false);
        gifImageView.addOnAttachStateChangeListener(new GifDetachListener(gifDrawable));
        iconHolder.addView(
            gifImageView,
            new FrameLayout.LayoutParams(innerWidth, innerHeight, Gravity.CENTER));
      } else {
        Bitmap bitmap = loadBitmap(innerWidth, innerHeight, imagePath);
        if (bitmap != null) {
          ImageView imageView = new ImageView(activity);
          imageView.setImageBitmap(bitmap);
          imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
          imageView.setAdjustViewBounds(false);
          iconHolder.addView(
              imageView,
              new FrameLayout.LayoutParams(innerWidth, innerHeight, Gravity.CENTER));
        } else {
          // The placeholder takes the full icon size, not the padded inner size. Its fill is the
          // value colour at placeholder opacity, so 0.12 gives alpha round(30.6) = 31.
          BatteryIconView iconView =
              new BatteryIconView(activity, kind, valueColor, withAlpha(valueColor, style.placeholderBackgroundOpacity));
          iconHolder.addView(
              iconView,
              new FrameLayout.LayoutParams(iconWidth, iconHeight, Gravity.CENTER));
        }
      }
    }
    // The holder fills the column width, and its height comes from batteryIconHeight. Icons
    // smaller than the holder are centred by their Gravity.CENTER params.
    LinearLayout.LayoutParams iconHolderParams =
      new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, dp(style.batteryIconHeight * scale));
    itemLayout.addView(iconHolder, iconHolderParams);

    // createLabel runs the size through dp again, so the style font sizes act as dp units here.
    TextView valueView = createLabel(item.title, valueColor, style.batteryValueFontSize * scale, true);
    valueView.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams valueViewParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The extra 4 is the same constant that totalHeight adds after the icon.
    valueViewParams.topMargin = dp((style.batteryValueLabelGap + 4f) * scale);
    itemLayout.addView(valueView, valueViewParams);

    TextView labelView = createLabel(item.subtitle, labelColor, style.batteryLabelFontSize * scale, false);
    labelView.setGravity(Gravity.CENTER);
    labelView.setSingleLine(true);
    LinearLayout.LayoutParams labelViewParams =
        new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    labelViewParams.topMargin = dp(style.batteryValueLabelGap * scale);
    itemLayout.addView(labelView, labelViewParams);

    return itemLayout;
  }

  /**
   * Result is in pixels, and the style clamps the factor to 0.1–1. For example, 2400 px × 0.432 =
   * 1036.8, which rounds to 1037.
   */
  public final int maxHeight() {
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    return Math.max(1, Math.round(metrics.heightPixels * style.maxScreenHeightFactor));
  }

  /**
   * Gives the unscaled height of one item column: icon, gap plus 4, value line, gap, label line.
   * Each text line is counted as 1.45 × its font size. With the defaults this is 85 + 8 + 26.1 + 4
   * + 18.85 = 141.95.
   */
  public final float totalHeight() {
    return style.batteryIconHeight
      + style.batteryValueLabelGap
      + 4f
      + style.batteryValueFontSize * 1.45f
      + style.batteryValueLabelGap
      + style.batteryLabelFontSize * 1.45f;
  }

  /**
   * With no panel present, hide only replies to the pending result with false. The hiding flag
   * makes repeated calls during the exit animation no-ops.
   */
  public final void hide(boolean animate) {
    if (hiding) {
      return;
    }
    if (overlayLayout == null) {
      finish(false);
      return;
    }
    hiding = true;
    // The immediate path does the same teardown as the animation's end action, but synchronously.
    if (!animate) {
      removeOverlay();
      layoutParams = null;
      showing = false;
      hiding = false;
      finish(false);
      return;
    }

    // Any running animation is cancelled first, so its end action cannot fire in the middle of
    // this exit. The hardware layer lets the alpha fade be composited as one layer.
    overlayLayout.animate().cancel();
    overlayLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
    overlayLayout
        .animate()
        .alpha(0f)
        .translationY(dp(style.exitTranslation))
        .setDuration(style.exitDuration)
        .setInterpolator(new AccelerateInterpolator())
          .withEndAction(
            () -> {
              removeOverlay();
              layoutParams = null;
              showing = false;
              hiding = false;
              finish(false);
            })
        .start();
  }

  /**
   * removeView throws IllegalArgumentException for a view that is not attached, and that case is
   * ignored. The reference is dropped even when windowManager is null.
   */
  public final void removeOverlay() {
    if (windowManager != null && overlayLayout != null) {
      try {
        windowManager.removeView(overlayLayout);
      } catch (IllegalArgumentException ignored) {
        // The window is already gone.
      }
    }
    if (overlayLayout != null) {
      overlayLayout.animate().cancel();
      overlayLayout = null;
    }
  }

  /**
   * The field is cleared before success is called, so a second finish, even a re-entrant one,
   * finds null and returns.
   */
  public final void finish(boolean value) {
    if (pendingCallback == null) {
      return;
    }
    MethodChannel.Result result = pendingCallback;
    pendingCallback = null;
    result.success(value);
  }

  /**
   * The size is converted through dp and then set in pixel units. For example, 18 at density 3
   * gives (int) 54.5 = 54 px.
   */
  public final TextView createLabel(String text, int color, float sizePx, boolean bold) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sizePx));
    view.setIncludeFontPadding(true);
    if (bold) {
      view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    }
    return view;
  }

  /**
   * Returns null for empty, ".svg", missing or undecodable paths. A bounds-only pass reads the
   * image size first, so that the full decode can be subsampled.
   */
  public static Bitmap loadBitmap(
      int width, int height, String path) {
    String resolvedPath = stringOrDefault(path, "").trim();
    if (!resolvedPath.isEmpty() && !resolvedPath.toLowerCase().endsWith(".svg")) {
      File imageFile = new File(resolvedPath);
      if (imageFile.exists() && imageFile.isFile()) {
        try {
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          int sampleSize = 1;
          bounds.inJustDecodeBounds = true;
          BitmapFactory.decodeFile(resolvedPath, bounds);
          // When the file is not a decodable image, the bounds stay non-positive and the method
          // falls through to null.
          if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            int maxWidth = Math.max(width * 2, 1);
            int maxHeight = Math.max(height * 2, 1);
            // Downsample until the image is at most twice the target size.
            while (bounds.outWidth / sampleSize > maxWidth || bounds.outHeight / sampleSize > maxHeight) {
              sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            return BitmapFactory.decodeFile(resolvedPath, options);
          }
        } catch (RuntimeException error) {
          Log.w(TAG, "decode connection overlay image failed: " + resolvedPath, error);
        }
      }
    }
    return null;
  }

  /**
   * Only existing files whose trimmed path ends in ".gif" (any case) are decoded. The drawable is
   * started before it is returned, and null is returned on any failure.
   */
  public static GifDrawable loadGif(String path) {
    if (path != null && path.trim().toLowerCase().endsWith(".gif")) {
      File gifFile = new File(path.trim());
      if (gifFile.exists() && gifFile.isFile()) {
        try {
          GifDrawable gifDrawable = new GifDrawable(gifFile);
          gifDrawable.start();
          return gifDrawable;
        } catch (IOException | RuntimeException error) {
          Log.w(TAG, "decode connection overlay gif failed: " + path, error);
          return null;
        }
      }
    }
    return null;
  }

  /**
   * Converts using display density and rounds half up for positive values. For example, 16 × 2.75
   * = 44, and 44 + 0.5 truncates to 44.
   */
  public final int dp(float value) {
    return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
  }

  /**
   * Reads until end of stream and decodes the bytes as UTF-8. The stream is not closed here,
   * because callers close it through try-with-resources.
   */
  public static String readStream(InputStream inputStream) throws IOException {
    byte[] buffer = new byte[8192];
    StringBuilder builder = new StringBuilder();
    int count;
    while ((count = inputStream.read(buffer)) != -1) {
      builder.append(new String(buffer, 0, count, StandardCharsets.UTF_8));
    }
    return builder.toString();
  }

  /**
   * Besides null, the literal text "null", as produced by stringifying a missing map value, also
   * maps to the fallback.
   */
  public static String stringOrDefault(Object value, String fallback) {
    if (value == null) return fallback;
    String str = value.toString();
    return str.equals("null") ? fallback : str;
  }

  /**
   * The fallback comes first in the argument list. Numbers are truncated by intValue. Text is
   * parsed as a long and then cast, so "4294967297" gives 1, and "12.5" gives the fallback.
   */
  public static int toInt(int fallback, Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    if (value != null) {
      try {
        return (int) Long.parseLong(value.toString());
      } catch (NumberFormatException ignored) {
      }
    }
    return fallback;
  }

  /**
   * Opacity is clamped to 0–255 after scaling, and the RGB channels are kept. For example, 0.5
   * gives round(127.5) = 128.
   */
  public static int withAlpha(int color, float opacity) {
    int alpha = Math.max(0, Math.min(255, Math.round(opacity * 255f)));
    return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
  }

  /**
   * Immutable layout and animation values, each read from an optional map key with a default. A
   * null map gives all defaults.
   */
  public static final class OverlayStyle {
    public final float horizontalPadding;
    public final float topPadding;
    public final float bottomPadding;
    public final float maxSheetWidth;
    public final float foregroundScrimOpacity;
    public final float cornerRadius;
    public final float titleFontSize;
    public final float stateFontSize;
    public final float batteryValueFontSize;
    public final float batteryLabelFontSize;
    public final float confirmFontSize;
    public final float confirmHeight;
    public final float confirmHorizontalInset;
    public final float titleStateGap;
    public final float stateBatteryGap;
    public final float batteryConfirmGap;
    public final float batteryIconHeight;
    public final float earbudImageWidth;
    public final float earbudImageHeight;
    public final float caseImageWidth;
    public final float caseImageHeight;
    public final float nativeImagePadding;
    public final float placeholderBackgroundOpacity;
    public final float batteryValueLabelGap;
    public final float maxScreenHeightFactor;
    public final float confirmLift;
    public final int enterDuration;
    public final int exitDuration;
    public final float enterTranslation;
    public final float exitTranslation;

    public OverlayStyle(Map<String, Object> source) {
      horizontalPadding = readFloat(source, "horizontalPadding", 32f);
      topPadding = readFloat(source, "topPadding", 20f);
      bottomPadding = readFloat(source, "bottomPadding", 14f);
      maxSheetWidth = readFloat(source, "maxSheetWidth", 578f);
      foregroundScrimOpacity = readFloat(source, "foregroundScrimOpacity", 0.68f);
      cornerRadius = readFloat(source, "cornerRadius", 30f);
      titleFontSize = readFloat(source, "titleFontSize", 21f);
      stateFontSize = readFloat(source, "stateFontSize", 14f);
      batteryValueFontSize = readFloat(source, "batteryValueFontSize", 18f);
      batteryLabelFontSize = readFloat(source, "batteryLabelFontSize", 13f);
      confirmFontSize = readFloat(source, "confirmFontSize", 16f);
      confirmHeight = readFloat(source, "confirmHeight", 48f);
      confirmHorizontalInset = readFloat(source, "confirmHorizontalInset", 32f);
      titleStateGap = readFloat(source, "titleStateGap", 4f);
      stateBatteryGap = readFloat(source, "stateBatteryGap", 20f);
      batteryConfirmGap = readFloat(source, "batteryConfirmGap", 30f);
      batteryIconHeight = readFloat(source, "batteryIconHeight", 85f);
      earbudImageWidth = readFloat(source, "earbudImageWidth", 63f);
      earbudImageHeight = readFloat(source, "earbudImageHeight", 77.5f);
      caseImageWidth = readFloat(source, "caseImageWidth", 116f);
      caseImageHeight = readFloat(source, "caseImageHeight", 82.5f);
      nativeImagePadding = readFloat(source, "nativeImagePadding", 0f);
      placeholderBackgroundOpacity = readFloat(source, "placeholderBackgroundOpacity", 0.12f);
      batteryValueLabelGap = readFloat(source, "batteryValueLabelGap", 4f);
      // The clamp keeps the panel between 10% and 100% of screen height, so 1.5 becomes 1 and 0
      // becomes 0.1.
      maxScreenHeightFactor = Math.max(0.1f, Math.min(1f, readFloat(source, "maxScreenHeightFactor", 0.432f)));
      confirmLift = readFloat(source, "confirmLift", 30f);
      // Durations are in milliseconds. Unlike readFloat, text goes through Integer.parseInt, so
      // "250.0" falls back to 260 while the number 250.9 truncates to 250.
      int enterValue = 260;
      if (source != null) {
        Object value = source.get("enterDurationMs");
        if (value instanceof Number) {
          enterValue = ((Number) value).intValue();
        } else if (value != null) {
          try {
            enterValue = Integer.parseInt(value.toString());
          } catch (NumberFormatException ignored) {
            enterValue = 260;
          }
        }
      }
      enterDuration = enterValue;
      int exitValue = 200;
      if (source != null) {
        Object value = source.get("exitDurationMs");
        if (value instanceof Number) {
          exitValue = ((Number) value).intValue();
        } else if (value != null) {
          try {
            exitValue = Integer.parseInt(value.toString());
          } catch (NumberFormatException ignored) {
            exitValue = 200;
          }
        }
      }
      exitDuration = exitValue;
      enterTranslation = readFloat(source, "enterTranslation", 48f);
      exitTranslation = readFloat(source, "exitTranslation", 16f);
    }

    /**
     * Numbers are converted with floatValue, and text with Float.parseFloat, so "12" and "12.5"
     * both work. A missing key or unparseable text gives the fallback.
     */
    public static float readFloat(Map<String, Object> source, String key, float fallback) {
      if (source == null) {
        return fallback;
      }
      Object value = source.get(key);
      if (value instanceof Number) {
        return ((Number) value).floatValue();
      }
      if (value != null) {
        try {
          return Float.parseFloat(value.toString());
        } catch (NumberFormatException ignored) {
        }
      }
      return fallback;
    }
  }

  /**
   * Immutable data for one column: title is the bold value, subtitle is the label, and kind
   * chooses the icon size and placeholder shape.
   */
  public static final class OverlayItem {
    public final String subtitle;
    public final String title;
    public final boolean useSecondaryColor;
    public final String kind;
    public final String imagePath;
    public final String imageSource;

    public OverlayItem(
        String subtitle,
        String title,
        boolean useSecondaryColor,
        String kind,
        String imagePath,
        String imageSource) {
      this.subtitle = subtitle;
      this.title = title;
      this.useSecondaryColor = useSecondaryColor;
      this.kind = kind;
      this.imagePath = imagePath;
      this.imageSource = imageSource;
    }

    public static String stringOrDefault(Object value, String fallback) {
      if (value == null) return fallback;
      String str = value.toString();
      return str.equals("null") ? fallback : str;
    }
  }

  /**
   * LinearLayout that paints a solid colour, then a centre-cropped GIF or bitmap, and then its
   * children, all clipped to a rectangle with rounded top corners and square bottom corners.
   */
  public static final class ClippedBackgroundLayout extends LinearLayout {
    public final int backgroundColor;
    public final float cornerRadius;
    public final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Rect sourceRect = new Rect();
    public final RectF destRect = new RectF();
    public final Path clipPath = new Path();
    /**
     * Drawable callback that lets a GIF animate through this view. Invalidation triggers a redraw,
     * and frames are posted on the view's handler.
     */
    public final Drawable.Callback gifCallback = new Drawable.Callback() {
      @Override
      public void invalidateDrawable(Drawable who) {
        invalidate();
      }

      @Override
      public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // when is an uptime timestamp, so it is turned into a relative delay, with frames that are
        // already due clamped to 0.
        long delay = Math.max(0L, when - SystemClock.uptimeMillis());
        postDelayed(what, delay);
      }

      @Override
      public void unscheduleDrawable(Drawable who, Runnable what) {
        removeCallbacks(what);
      }
    };
    public GifDrawable gifDrawable;
    public Bitmap bitmap;

    public ClippedBackgroundLayout(MainActivity activity, int backgroundColor, float cornerRadius) {
      super(activity);
      this.backgroundColor = backgroundColor;
      this.cornerRadius = cornerRadius;
      setWillNotDraw(false);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
      // The clip is saved and restored so that it does not leak into drawing outside this view.
      int saveCount = canvas.save();
      clipPath.reset();
      float width = getWidth();
      float height = getHeight();
      float outer = cornerRadius;
      // The eight values are x/y radius pairs in the order top-left, top-right, bottom-right,
      // bottom-left, so only the top two corners are rounded.
      float[] radii = new float[] {
        outer, outer,
        outer, outer,
        0f, 0f,
        0f, 0f};
      clipPath.addRoundRect(new RectF(0f, 0f, width, height), radii, Path.Direction.CW);
      canvas.clipPath(clipPath);
      backgroundPaint.setStyle(Paint.Style.FILL);
      backgroundPaint.setColor(backgroundColor);
      canvas.drawRect(0f, 0f, width, height, backgroundPaint);

      // A GIF takes priority over the bitmap. A recycled GIF draws nothing, and the bitmap is not
      // used in its place.
      if (gifDrawable != null) {
        if (!gifDrawable.isRecycled()) {
          int gifWidth = gifDrawable.getIntrinsicWidth();
          int gifHeight = gifDrawable.getIntrinsicHeight();
          if (gifWidth > 0 && gifHeight > 0 && width > 0f && height > 0f) {
            // Centre-crop: the larger ratio fills both sides. For example, a 300×200 view with a
            // 100×100 GIF scales by 3 to 300×300, with top at −50.
            float scale = Math.max(width / gifWidth, height / gifHeight);
            float drawWidth = gifWidth * scale;
            float drawHeight = gifHeight * scale;
            int left = Math.round((width - drawWidth) / 2f);
            int top = Math.round((height - drawHeight) / 2f);
            gifDrawable.setBounds(left, top, Math.round(left + drawWidth), Math.round(top + drawHeight));
            gifDrawable.draw(canvas);
          }
        }
      } else if (bitmap != null && !bitmap.isRecycled()) {
        int iw = bitmap.getWidth();
        int ih = bitmap.getHeight();
        if (iw > 0 && ih > 0 && width > 0f && height > 0f) {
          float scale = Math.max(width / iw, height / ih);
          float drawWidth = iw * scale;
          float drawHeight = ih * scale;
          float left = (width - drawWidth) / 2f;
          float top = (height - drawHeight) / 2f;
          sourceRect.set(0, 0, iw, ih);
          destRect.set(left, top, left + drawWidth, top + drawHeight);
          backgroundPaint.setFilterBitmap(true);
          canvas.drawBitmap(bitmap, sourceRect, destRect, backgroundPaint);
        }
      }
      // Children are drawn inside the same clip, so they are cut at the rounded corners too.
      super.dispatchDraw(canvas);
      canvas.restoreToCount(saveCount);
    }

    @Override
    public final void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      // The callback is detached, and the GIF is stopped and recycled to free its frames. Nulling
      // the field makes later draws skip the GIF.
      if (gifDrawable != null) {
        gifDrawable.setCallback(null);
        if (!gifDrawable.isRecycled()) {
          gifDrawable.stop();
          gifDrawable.recycle();
        }
        gifDrawable = null;
      }
    }
  }

  /**
   * Placeholder icon drawn in two passes from fractions of the view size: a translucent fill and
   * then an outline.
   */
  public static final class BatteryIconView extends View {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String kind;
    public final int strokeColor;
    public final int fillColor;

    public BatteryIconView(MainActivity activity, String kind, int strokeColor, int fillColor) {
      super(activity);
      this.kind = kind;
      this.strokeColor = strokeColor;
      this.fillColor = fillColor;
    }

    @Override
    public final void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      float width = getWidth();
      float height = getHeight();
      if (width <= 0f || height <= 0f) {
        return;
      }
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(fillColor);
      if ("charge".equals(kind)) {
        drawChargeIcon(canvas, width, height, true);
      } else {
        drawEarbudIcon(canvas, width, height, true, "right".equals(kind));
      }

      paint.setStyle(Paint.Style.STROKE);
      // The stroke is 4.5% of the shorter side with a 2 px minimum. For example, a 126×155 view
      // gives 5.67.
      paint.setStrokeWidth(Math.max(2f, Math.min(width, height) * 0.045f));
      paint.setStrokeCap(Paint.Cap.ROUND);
      paint.setStrokeJoin(Paint.Join.ROUND);
      // The outline keeps the stroke colour at 82% of its own alpha.
      int strokeAlpha = Math.max(0, Math.min(255, Math.round(Color.alpha(strokeColor) * 0.82f)));
      paint.setColor(Color.argb(strokeAlpha, Color.red(strokeColor), Color.green(strokeColor), Color.blue(strokeColor)));

      if ("charge".equals(kind)) {
        drawChargeIcon(canvas, width, height, false);
      } else {
        drawEarbudIcon(canvas, width, height, false, "right".equals(kind));
      }
    }

    /**
     * Draws an oval cap above a rounded stem. For the "right" kind, the canvas is flipped
     * horizontally about the centre, and save/restore keeps that flip out of later drawing.
     */
    public final void drawEarbudIcon(Canvas canvas, float width, float height, boolean fill, boolean mirrored) {
      canvas.save();
      if (mirrored) {
        canvas.scale(-1f, 1f, width / 2f, height / 2f);
      }
      float cx = width * 0.52f;
      float capTop = height * 0.08f;
      float capHeight = height * 0.42f;
      float capHalfWidth = width * 0.42f / 2f;
      canvas.drawOval(new RectF(cx - capHalfWidth, capTop, capHalfWidth + cx, capTop + capHeight), paint);

      float stemLeft = cx - width * 0.11f;
      float stemRight = width * 0.08f + cx;
      // The stem starts 62% of the way down the cap, so the two shapes overlap, and it ends at 90%
      // of the height.
      RectF stem = new RectF(stemLeft, capHeight * 0.62f + capTop, stemRight, height * 0.9f);
      float stemRadius = width * 0.09f;
      canvas.drawRoundRect(stem, stemRadius, stemRadius, paint);

      // The notch line is drawn only in the outline pass, where the paint is a stroke.
      if (!fill) {
        float notchY = height * 0.52f;
        canvas.drawLine(width * 0.03f + stemLeft, notchY, stemRight - width * 0.02f, notchY, paint);
      }
      canvas.restore();
    }

    /**
     * Draws an inset rounded body, with a corner radius of 16% of the shorter side. The outline
     * pass adds a horizontal line and a dot whose radius is at least 2 px.
     */
    public final void drawChargeIcon(Canvas canvas, float width, float height, boolean fill) {
      float left = width * 0.06f;
      float top = height * 0.16f;
      float right = width * 0.94f;
      float bottom = height * 0.82f;
      float cornerRadius = Math.min(width, height) * 0.16f;
      RectF body = new RectF(left, top, right, bottom);
      canvas.drawRoundRect(body, cornerRadius, cornerRadius, paint);

      if (!fill) {
        float lineInset = width * 0.10f;
        float lineY = height * 0.42f;
        canvas.drawLine(left + lineInset, lineY, right - lineInset, lineY, paint);
        float dotY = height * 0.62f;
        float dotRadius = Math.max(2f, width * 0.035f);
        canvas.drawCircle(width * 0.5f, dotY, dotRadius, paint);
      }
    }
  }

}
