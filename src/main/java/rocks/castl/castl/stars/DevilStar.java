/*
 * Star animation cut from the images/stars/devilstar.png frame sheet.
 */
package rocks.castl.castl.stars;

import android.content.Context;

public class DevilStar extends AnimatedStar {
    public DevilStar(Context context) {
        super(context);
    }
}
