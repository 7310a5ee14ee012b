/*
 * Star animation cut from the images/stars/happystar.png frame sheet.
 */
package rocks.castl.castl.stars;

import android.content.Context;

public class HappyStar extends AnimatedStar {
    public HappyStar(Context context) {
        super(context);
    }
}
