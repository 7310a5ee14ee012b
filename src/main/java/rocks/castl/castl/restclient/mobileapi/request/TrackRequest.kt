/*
 * Collects tracking events, each an action string and a time string, into one mutable list.
 */
package rocks.castl.castl.restclient.mobileapi.request

class TrackRequest {
    var events: MutableList<Event> = arrayListOf()

    /**
     * Joins events as "action time; " pairs and keeps the trailing separator.
     */
    override fun toString(): String {
        var res = ""
        for (e in events) {
            res = "$res${e.action} ${e.time}; "
        }
        return res
    }

    data class Event(
            var action: String = "",
            var time: String = ""
    )
}
