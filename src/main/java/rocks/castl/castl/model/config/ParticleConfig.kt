/*
 * Decodes a positional JSON array into the settings for one particle animation. The array holds
 * the web view id, the animation type, the x and y position, and a payload whose shape depends on
 * the type. The animation type chooses which nested class the fifth element is read as, and that
 * payload overwrites some of the field defaults. The nested enums map names to star classes and
 * drawable resources.
 */
package rocks.castl.castl.model.config

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import rocks.castl.castl.R
import rocks.castl.castl.stars.AngryStar
import rocks.castl.castl.stars.AnimatedStar
import rocks.castl.castl.stars.BasicStar
import rocks.castl.castl.stars.CryStar
import rocks.castl.castl.stars.DevilStar
import rocks.castl.castl.stars.HappyStar
import rocks.castl.castl.stars.LoveStar
import rocks.castl.castl.stars.OhStar
import rocks.castl.castl.stars.WinkStar

class ParticleConfig {

    /**
     * These defaults survive for the default and starExplosion types, because no payload is read
     * for them.
     */
    var count: Int = 0
    var image: String? = null
    var x: Double = 0.0
    var y: Double = 0.0
    var webViewUUid: String = ""
    var width = 10
    var height = 10
    var animationType: AnimationType = AnimationType.default
    var starType: StartType = StartType.star
    var imageResource: Int = R.drawable.emo_fun

    class Deserializer : JsonDeserializer<ParticleConfig?> {
        /**
         * Example: ["abc","starSparkle",0.5,0.25,{"count":5,"lifetime":1.0,"image":"x"}] gives
         * count 5, a 20 by 20 size, image "x", x 0.5 and y 0.25.
         */
        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ParticleConfig? {
            var config: ParticleConfig = ParticleConfig()
            if (json is JsonArray) {
                // A JSON null first element skips every later read, so the config keeps all its
                // defaults.
                if (json[0] != null && !json[0].isJsonNull) {
                    if (json[0].asString != null) {
                        config.webViewUUid = json[0].asString
                    }
                    // When the context yields null for the second element, the type falls back to
                    // default. Gson does this, for example, when the name does not match an enum
                    // constant.
                    config.animationType = context.deserialize(json[1], AnimationType::class.java)?:AnimationType.default

                    when (config.animationType) {
                        AnimationType.shootStar -> {
                            // A shooting star is always a single particle. Its size and star class
                            // come from the payload.
                            val shootStar : ShootStar? = context.deserialize<Any?>(json[4], ShootStar::class.java) as? ShootStar
                            if (shootStar != null) {
                                config.count = 1
                                config.width = shootStar.width
                                config.height = shootStar.height
                                config.starType = shootStar.starType
                            }
                        }

                        AnimationType.starSparkle -> {
                            // The sparkle size is fixed at 20 by 20, whatever the payload holds.
                            val starSparkle : StarSparkle? = context.deserialize<Any?>(json[4], StarSparkle::class.java) as? StarSparkle
                            if (starSparkle != null) {
                                config.count = starSparkle.count
                                config.width = 20
                                config.height = 20
                                config.image = starSparkle.image
                            }
                        }

                        // The rating picks the drawable through RatingType, which replaces the
                        // emo_fun default.
                        AnimationType.challengeRating -> {
                            val challengeRating : ChallengeRating? = context.deserialize<Any?>(json[4], ChallengeRating::class.java) as? ChallengeRating
                            if (challengeRating != null) {
                                config.count = challengeRating.count
                                config.imageResource = challengeRating.rating.drawableId
                            }
                        }
                        else -> {

                        }
                    }

                    // Position is read for every animation type, after the payload step.
                    config.x = json[2].asDouble
                    config.y = json[3].asDouble
                }
            }
            return config;
        }
    }

    enum class AnimationType {
        default, shootStar, starSparkle, challengeRating, starExplosion;
    }

    /**
     * Each star name carries the AnimatedStar subclass to create for it.
     */
    enum class StartType(val clazz: Class<out AnimatedStar?>) {
        star(BasicStar::class.java), devil(DevilStar::class.java), love(LoveStar::class.java), wink(WinkStar::class.java), happy(HappyStar::class.java), oh(OhStar::class.java), sad(CryStar::class.java), angry(
            AngryStar::class.java);
    }

    class ShootStar(val starType: StartType, val width: Int, val height: Int)

    class StarSparkle(val count: Int, val lifetime: Float, val image: String) {

    }

    /**
     * Payload for challengeRating: the particle count and the rating that picks the drawable.
     */
    class ChallengeRating(val count: Int, val rating: RatingType)

    /**
     * The default and happy ratings both map to the same emo_fun drawable.
     */
    enum class RatingType(val drawableId: Int){
        default(R.drawable.emo_fun),
        sad(R.drawable.emo_sad),
        happy(R.drawable.emo_fun),
        flame(R.drawable.emo_flame)
    }
}
