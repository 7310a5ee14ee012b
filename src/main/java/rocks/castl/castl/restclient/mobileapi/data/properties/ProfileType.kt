/*
 * Pairs each of four profile kinds with a display-name string resource and a path segment.
 */
package rocks.castl.castl.restclient.mobileapi.data.properties

import androidx.annotation.StringRes

import rocks.castl.castl.R

enum class ProfileType(@StringRes val profileTypeNameResource: Int, val profileUrl: String) {
    user(R.string.profile_type_user, "profile"),
    company(R.string.profile_type_company, "company"),
    artist(R.string.profile_type_artist, "artist"),
    ngo(R.string.profile_type_ngo, "ngo")
}
