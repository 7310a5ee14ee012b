/*
 * Reads a checksum config from a JSON array through a Gson deserializer. When the first element is
 * present and not JSON null, its string becomes the identifier and is also parsed into the source
 * Uri. Any other input gives a config whose fields both stay null.
 */
package rocks.castl.castl.model.config

import android.net.Uri
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class ChecksumConfig {
    var identifier: String? = null
    var sourceUri: Uri? = null
    class Deserializer : JsonDeserializer<ChecksumConfig> {
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ChecksumConfig? {
            var config: ChecksumConfig = ChecksumConfig()
            // Input that is not an array falls through and returns the empty config, not null.
            if (json is JsonArray) {
                if (json[0] != null && !json[0].isJsonNull) {
                    if (json[0].asString != null) {
                        config.identifier = json[0].asString
                        config.sourceUri = Uri.parse(json[0].asString)
                    }
                }
            }
            return config;
        }
    }
}
