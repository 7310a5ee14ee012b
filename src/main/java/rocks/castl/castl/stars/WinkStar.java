/*
 * Star animation cut from the images/stars/winkstar.png frame sheet.
 */
package rocks.castl.castl.stars;

import android.content.Context;

public class WinkStar extends AnimatedStar {
    public WinkStar(Context context) {
        super(context);
    }
}
