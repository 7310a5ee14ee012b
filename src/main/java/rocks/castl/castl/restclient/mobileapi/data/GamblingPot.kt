/*
 * Carries the total number of stars bet into a challenge bet's pot.
 */
package rocks.castl.castl.restclient.mobileapi.data

import com.google.gson.annotations.SerializedName

class GamblingPot(
    @SerializedName("bet_stars_total") val betStarsTotal: Long
)
