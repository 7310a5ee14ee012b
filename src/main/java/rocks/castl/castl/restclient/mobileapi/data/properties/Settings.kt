/*
 * Holds two colour strings that Gson reads from the carma_color_1 and carma_color_2 keys.
 */
package rocks.castl.castl.restclient.mobileapi.data.properties

import com.google.gson.annotations.SerializedName

// Falls back to default colours when the server sends none.
class Settings(@field:SerializedName("carma_color_1") private val _carmaColor1: String?, @field:SerializedName("carma_color_2") private val _carmaColor2: String?) {
    val carmaColor1: String get() = _carmaColor1 ?: "#bc0da5"
    val carmaColor2: String get() = _carmaColor2 ?: "#f6c644"

    /**
     * Equality compares the resolved colours, so a null field equals a field holding the default
     * value. hashCode follows the same rule to stay consistent with equals.
     */
    override fun equals(other: Any?) =
            other is Settings && carmaColor1 == other.carmaColor1 && carmaColor2 == other.carmaColor2

    override fun hashCode() =
            carmaColor1.hashCode() * 31 +
            carmaColor2.hashCode()
}
