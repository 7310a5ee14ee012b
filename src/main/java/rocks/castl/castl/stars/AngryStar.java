/*
 * Star animation cut from the images/stars/angrystar.png frame sheet.
 */
package rocks.castl.castl.stars;

import android.content.Context;

public class AngryStar extends AnimatedStar {
    public AngryStar(Context context) {
        super(context);
    }
}
