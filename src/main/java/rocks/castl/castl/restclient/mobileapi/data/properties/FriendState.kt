/*
 * Names the five friendship states a profile relation can hold, including self.
 */
package rocks.castl.castl.restclient.mobileapi.data.properties

enum class FriendState {
    no_friends,
    friends,
    friend_request,
    friend_pending,
    self
}
