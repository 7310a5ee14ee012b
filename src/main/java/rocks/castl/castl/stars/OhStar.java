/*
 * Star animation cut from the images/stars/ohstar.png frame sheet.
 */
package rocks.castl.castl.stars;

import android.content.Context;

public class OhStar extends AnimatedStar {
    public OhStar(Context context) {
        super(context);
    }
}
