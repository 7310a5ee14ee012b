/*
 * Callbacks for user actions on feed posts. All but two identify the post by an Int position, so
 * the implementer must look up the item itself. The interface sets no order of calls.
 */
package app.feed.adapter

interface PostActionListener {
    fun onChallengeBetClick(position: Int)
    fun onPostMenuClick(position: Int)
    fun onReferencePostClick(position: Int)
    fun onMediaClick(position: Int)
    fun onCommentCountClick(position: Int)
    fun onStarClick(position: Int)
    fun onStarLongClick(position: Int)
    fun onPostClick(position: Int)
    fun onProfileClick(position: Int)
    /**
     * Takes no position, so the implementer cannot tell which post was tapped.
     */
    fun onStarDoubleInfoClick()
    fun onStarDoubleClick(position: Int)
    fun onUrlOpenClick(position: Int)
    fun onUrlClick(position: Int)
    fun onBestDonatorClick(position: Int)
    fun onReferencePreviewClick(position: Int)
    /**
     * Passes a profile id directly instead of a position.
     */
    fun onProfileIdClick(profileId: Long)
    fun onEmojiStarClick(position: Int, viewId: Int)
    /**
     * count and isDouble are nullable, so implementers must handle calls that leave them null.
     */
    fun onStarsGiven(
        position: Int,
        starType: Int,
        count: Long?,
        isDouble: Boolean?
    )

    fun onHashtagClick(position: Int, hashtag: String)
    fun onCommentSend(position: Int, text: String)
}
