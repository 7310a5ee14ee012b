/*
 * Names reference kinds; the lowercase constant must match the JSON value exactly.
 */
package rocks.castl.castl.restclient.mobileapi.data

enum class ReferenceType {
    shared_challenge_bet
}
