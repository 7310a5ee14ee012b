/*
 * Receives the tapped star type; calling the callback lets StarsOverlay play its fly animation for
 * that tap.
 */
package rocks.castl.castl.mediaviewer;

import app.auth.VoidCallback;

public interface StarClickListener {
    void onStarClicked(StarsOverlay.Star star, VoidCallback callback);
}
