package app.feed.adapter

/** When the gallery adapter reports ready, invokes the callback with (0, 0). */
class ResetCallback(callback: (Int, Int) -> Int) : GalleryAdapter.OnReadyListener {
    private val callback = callback
    override fun onReady() {
        // Both arguments are 0, so page 0 is reset and then bound. The return value is dropped and
        // no listener's last page changes.
        callback.invoke(0, 0)
    }
}
