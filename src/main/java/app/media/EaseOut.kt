/*
 * Eases progress p so that 0 maps to 0 and 1 maps to 1, overshooting near the end when tension is
 * positive.
 */
package app.media

class EaseOut {

    companion object {
        fun ease(p: Float, tension: Float): Float {
            var p = p
            p -= 1f
            return p * p * ((tension + 1) * p + tension) + 1f
        }
    }
}
