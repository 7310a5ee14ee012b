/*
 * Mutable request body holding the password for account deletion.
 */
package rocks.castl.castl.restclient.mobileapi.request

class DeleteAccountRequest {
    var password: String = ""
}
