/*
 * Describes a URL attached to a post, with id, title and image string.
 */
package rocks.castl.castl.restclient.mobileapi.data

class Url(
    val id: Long,
    val url: String?,
    val title: String?,
    val image: String?
)
