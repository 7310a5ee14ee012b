/*
 * Request body carrying an optional, nullable reason for reporting a profile.
 */
package rocks.castl.castl.restclient.mobileapi.request

class ReportProfileRequest(
        val reason: String?)
