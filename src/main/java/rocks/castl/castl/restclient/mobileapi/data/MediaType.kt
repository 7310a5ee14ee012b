/*
 * Lists media kinds; Gson matches these lowercase constants to JSON values by name.
 */
package rocks.castl.castl.restclient.mobileapi.data

enum class MediaType {
    image, video
}
