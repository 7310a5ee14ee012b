/*
 * Sends a phantom session request or end for a chat room through ChatService, depending on the
 * room's phantom state in the store. A request carries a fresh random session id, while an end
 * reuses the session id already held in the state. Both send an empty text with a single
 * attachment built by ChatMessageState.createPhantomAttachment, and the resulting state is logged
 * one second later.
 */
package app.chat

import android.os.Handler
import app.auth.AppLogger
import com.google.gson.JsonObject
import java.util.UUID
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.chat.ChatService
import rocks.castl.castl.store.StoreService
import rocks.castl.castl.store.state.ChatMessageState

class ChatHelper {
    companion object {
        private val TAG = ChatHelper::class.java.simpleName

        /**
         * Runs once when the companion is loaded, so the debug output below is enabled before any
         * toggle.
         */
        init {
            AppLogger.enableTag(TAG)
        }

        fun togglePhantomSession(roomId: String) {
            // Uses currentProfileId when a current profile is set, otherwise ownProfileId. The
            // double bang throws if that profile has no chat state; a room missing from that state
            // just returns without sending.
            val currentProfile = CastlRestClient.getInstance().mandators.let {
                if (it.currentProfile != null) it.currentProfileId else it.ownProfileId
            }.toString()
            val chatMandatorState = StoreService.getInstance().state.chats.byMandator.get(currentProfile)

            val chatRoomState = chatMandatorState!!.chats.get(roomId) ?: return

            // Toggle rule: no phantom state means start a session, and any existing state means
            // end it.
            if (chatRoomState.phantomState == null) {
                val messageAttachmentStates = ArrayList<JsonObject>()
                // A new random UUID becomes the session id of the request.
                messageAttachmentStates.add(ChatMessageState.createPhantomAttachment(UUID.randomUUID().toString(), "request"))

                ChatService.getInstance().sendMessage(roomId, "", messageAttachmentStates)
            } else {
                val phantomState = chatRoomState.phantomState

                val messageAttachmentStates = ArrayList<JsonObject>()
                messageAttachmentStates.add(ChatMessageState.createPhantomAttachment(phantomState!!.sessionId, "end"))

                ChatService.getInstance().sendMessage(roomId, "", messageAttachmentStates)
            }

            // Fetch the mandator state again after sending, for the delayed log
            val updatedChatMandatorState = StoreService.getInstance().state.chats.byMandator.get(currentProfile)

            // Logs the room's phantom state one second after sending, read from the mandator state
            // fetched just after sendMessage returned. Handler() binds to the calling thread's
            // Looper, so this must run on a thread that has one.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    val phantomState = updatedChatMandatorState?.chats?.get(roomId)?.phantomState
                    AppLogger.debug(TAG, phantomState.toString())
                }
            }, 1000)
        }
    }
}
