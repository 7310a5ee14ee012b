/*
 * Star shown as the single still basicstar.png image instead of animated frames.
 */
package rocks.castl.castl.stars;

import android.content.Context;

public class BasicStar extends AnimatedStar {
    public BasicStar(Context context) {
        super(context);
    }
}
