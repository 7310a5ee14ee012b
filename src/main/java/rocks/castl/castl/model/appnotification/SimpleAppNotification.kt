/*
 * Carries one named app notification together with an optional payload of any type.
 */
package rocks.castl.castl.model.appnotification

class SimpleAppNotification(val name: Name, val data: Any?) {

    enum class Name {
        CHAT_LOADING
    }
}
