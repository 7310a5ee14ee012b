/*
 * Holds a daily win result of points, display text and stars won, all nullable.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

class DailyWinCp(
    val points: Long?,
    val text: String?,
    @SerializedName("stars_won") val starsWon: Long?
) : Data()
