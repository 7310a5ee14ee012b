package app.feed.adapter

import android.graphics.drawable.Drawable

/** Orders star kinds by their count, the most given first. */
class StarSortComparator : Comparator<Pair<Drawable, Long>> {
    override fun compare(o1: Pair<Drawable, Long>, o2: Pair<Drawable, Long>): Int {
        return o2.second.compareTo(o1.second)
    }
}
