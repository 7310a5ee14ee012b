/*
 * Star animation cut from the images/stars/crystar.png frame sheet.
 */
package rocks.castl.castl.stars;

import android.content.Context;

public class CryStar extends AnimatedStar {
    public CryStar(Context context) {
        super(context);
    }
}
