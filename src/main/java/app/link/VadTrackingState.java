/*
 * Per-processor flags: speech seen, and prefetch already reported this utterance.
 */
package app.link;

public final class VadTrackingState {
    public boolean prefetchSent;
    public boolean speechStarted;

    public VadTrackingState() {
        // No initialization needed
    }
}
