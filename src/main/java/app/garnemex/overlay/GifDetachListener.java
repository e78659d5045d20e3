/*
 * Stops and recycles a GifDrawable once the view it is registered on leaves the window. Attaching
 * does nothing.
 */
package app.garnemex.overlay;

import android.view.View;

import pl.droidsonroids.gif.GifDrawable;

public final class GifDetachListener implements View.OnAttachStateChangeListener {
  public final GifDrawable gifDrawable;

  public GifDetachListener(GifDrawable gifDrawable) {
    this.gifDrawable = gifDrawable;
  }

  @Override
  public final void onViewAttachedToWindow(View view) {
  }

  @Override
  public final void onViewDetachedFromWindow(View view) {
    // The listener unregisters itself, so it fires once per registration, and the isRecycled check
    // skips a drawable that is already recycled.
    view.removeOnAttachStateChangeListener(this);
    GifDrawable drawable = this.gifDrawable;
    // Stop and release the animation once its view leaves the window
    if (!drawable.isRecycled()) {
      drawable.stop();
      drawable.recycle();
    }
  }
}
