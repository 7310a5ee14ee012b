/*
 * Star animation cut from the images/stars/lovestar.png frame sheet.
 */
package rocks.castl.castl.stars;

import android.content.Context;

public class LoveStar extends AnimatedStar {
    public LoveStar(Context context) {
        super(context);
    }
}
