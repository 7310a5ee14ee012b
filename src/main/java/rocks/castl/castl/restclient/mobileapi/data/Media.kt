/*
 * Describes one media item by id, MediaType, URL and poster string.
 */
package rocks.castl.castl.restclient.mobileapi.data

class Media(
    val id: Long,
    val type: MediaType?,
    val url: String?,
    val poster: String?
)
