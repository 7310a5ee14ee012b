/*
 * A ViewModel that keeps a paged list of timeline posts and reports per-post changes through
 * LiveData. loadTimeline resets the list and page, then calls loadPosts, which fetches the next
 * page and appends it. Actions like comment, stars, recommend and report call the server and then
 * reloadPost. reloadPost swaps the fresh post into its slot and emits an update. loadReferences
 * runs for each loaded post: it fetches mentioned profiles and a shared challenge bet, attaches
 * them to that post object, and emits an update naming what changed.
 */
package app.feed.adapter

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.auth.AppLogger
import rocks.castl.castl.CastlApp
import rocks.castl.castl.model.api.CurrenciesStars
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.MobileCallback
import rocks.castl.castl.restclient.mobileapi.data.ChallengeBet
import rocks.castl.castl.restclient.mobileapi.data.Post
import rocks.castl.castl.restclient.mobileapi.data.ProfileMinimal
import rocks.castl.castl.restclient.mobileapi.data.ReferenceType
import rocks.castl.castl.restclient.mobileapi.response.ListResponse
import rocks.castl.castl.restclient.mobileapi.response.Meta
import rocks.castl.castl.restclient.mobileapi.response.SingleResponse
import rocks.castl.castl.restclient.requests.AddStarsRequest
import rocks.castl.castl.restclient.response.AddStarsResonse

class StageViewModel : ViewModel() {
	companion object {
		val TAG = StageViewModel::class.java.simpleName

		init {
			AppLogger.enableTag(TAG)
		}
	}

	/**
	 * Starts false, and loadPosts and loadTimeline return at once while it is true, so only one
	 * page request is in flight.
	 */
	val loading = MutableLiveData<Boolean>().apply { value = false }
	/**
	 * Passed to getTimeline on every page load; only loadTimeline changes it.
	 */
	var timeline = "all"
		private set
	/**
	 * Set once at construction as the negation of CastlApp.isLowSpec().
	 */
	val isLoggedOut = !CastlApp.isLowSpec()
	/**
	 * May hold null entries, both spacer slots and deleted posts, so index-based actions skip null
	 * positions through ?.let.
	 */
	val posts = mutableListOf<Post?>()
	/**
	 * Number of the next page to request; a null value is treated as 1.
	 */
	val page = MutableLiveData<Long>()
	val updates = MutableLiveData<PostUpdate?>()


	fun addComment(postId: Long, text: String?, done: () -> Unit) {
		CastlRestClient.getInstance().addComment(postId, text, object : CastlCallback<Void>() {
			override fun onResult(v: Void?) {
				// done runs as soon as the comment request returns, without waiting for the reload
				// to finish.
				reloadPost(postId, UpdateKind.COMMENT)
				done()
			}
		})
	}

	fun addStars(postId: Long, currencies: CurrenciesStars) {
		CastlRestClient.getInstance().addStarsToResource(postId, AddStarsRequest.ResourceType.post, currencies, object : CastlCallback<AddStarsResonse>() {
			override fun onResult(resonse: AddStarsResonse?) {
				// The kind is STARS when all seven emoji counts are zero or below, and
				// EMOIJI_STARS otherwise; for example, love = 2 with the rest at 0 gives
				// EMOIJI_STARS.
				reloadPost(postId, if (currencies.angry <= 0 &&
						currencies.devil <= 0 &&
						currencies.happy <= 0 &&
						currencies.love <= 0 &&
						currencies.sad <= 0 &&
						currencies.oh <= 0 &&
						currencies.wink <= 0
				) UpdateKind.STARS else UpdateKind.EMOIJI_STARS)
			}
		})
	}

	fun deletePost(index: Int) {
		posts[index]?.let { post ->
			post.profile?.id?.let {
				CastlRestClient.getInstance().deletePost(post.profile.id, post.id, object : CastlCallback<Void>() {
					override fun onResult(v: Void?) {
						// The post is found again by id because the list may have shifted since
						// index was read. The slot is nulled rather than removed, so other indices
						// stay put.
						val i = posts.indexOfFirst { it?.id == post.id }
						if (i != -1) posts[i] = null
						updates.value = PostUpdate(post.id, UpdateKind.ALL)
					}
				})
			}
		}
	}

	fun loadPosts(done: () -> Unit) {
		AppLogger.debug(TAG, "is loading ${loading.value}")
		if (loading.value == true) return

		AppLogger.debug(TAG, "LOADING POSTS PAGE ${page.value}")
		loading.value = true
		CastlRestClient.getInstance().getTimeline(timeline, object : CastlCallback<ArrayList<Post>>() {
			override fun onResult(data: ArrayList<Post>?) {
				// If data is a non-empty list, page advances and done runs. If it is empty,
				// neither happens. Only a null result calls done without data.
				loading.value = false
				if (data != null) {
					AppLogger.debug(TAG, "add ${data.size} to list of ${posts.size}")
					if (!data.isEmpty()) {

						val sb = StringBuilder()
						for (item in data) {
							sb.append(item.id)
							sb.append("; ")
							loadReferences(item)

							// null entries leave an empty slot between posts
							if (posts.size % 7 == 2) {
								posts.add(null)
							}
							posts.add(item)
						}
						AppLogger.debug(TAG, "adding ids " + sb)
						// After the first page this moves page from 1 to 2.
						page.value = (page.value ?: 1L) + 1
						done()
					}
				} else done()
			}
		}, page.value ?: 1)

	}

	fun loadTimeline(timeline: String, done: () -> Unit) {
		if (loading.value == true) return
		AppLogger.debug(TAG, "load timeline $timeline")
		posts.clear()
		page.value = 1
		// Cleared so observers don't act on an update from the previous timeline.
		updates.value = null
		this.timeline = timeline
		loadPosts(done)
	}

	fun recommendPost(index: Int) {
		posts[index]?.let { post ->

			CastlRestClient.getInstance().recommendPost(post.id, object : CastlCallback<Void>() {

				override fun onResult(v: Void?) {
					reloadPost(post.id, UpdateKind.ALL)
				}
			})
		}
	}

	fun reloadPost(postId: Long, kind: UpdateKind?) {
		CastlRestClient.getInstance().getPost(postId, object : MobileCallback<SingleResponse<Post>, Post>() {
			override fun onError(statusCode: Long, call: String) {
				super.onError(statusCode, call)
				val pos = posts.indexOfFirst { it?.id == postId }
				if (pos == -1) return;
				// On error the post is removed, not nulled, so every later index shifts down by
				// one.
				posts.removeAt(pos)
				updates.value = PostUpdate(postId, UpdateKind.ALL)
			}

			override fun onSingleResponse(post: Post?, statusCode: Long) {
				super.onSingleResponse(post, statusCode)
				if (post != null) {
					posts.firstOrNull { it?.id == post.id }?.let { oldPost ->
						val position = posts.indexOf(oldPost)
						// The old post's loaded profiles and bet are carried over so the view
						// keeps them until loadReferences refreshes them.
						post.referencedProfiles = oldPost.referencedProfiles
						post.challengeBet = oldPost.challengeBet
						posts.removeAt(position)
						posts.add(position, post)
						updates.value = PostUpdate(postId, kind ?: UpdateKind.ALL)
						loadReferences(post)
						// With a null kind, loadReferences runs twice for the same post.
						if (kind == null) {
							loadReferences(post)
						}
					}
				}
			}
		})
	}

	fun reportPost(index: Int) {
		posts[index]?.let { post ->
			CastlRestClient.getInstance().reportPost(post.profile?.id ?: 0, post.id, object : CastlCallback<Void>() {
				override fun onResult(v: Void?) {
					reloadPost(post.id, UpdateKind.ALL)
				}
			})
		}
	}

	/**
	 * Matches mentions written as @{{digits}}; the digits between the braces become the profile
	 * id.
	 */
	private val mentionRegex = "@\\{\\{[0-9]+\\}\\}".toRegex()
	fun loadReferences(post: Post) {
		val ids = mutableListOf<String>()
		mentionRegex.findAll(post.text)?.forEach {
			it.value.removePrefix("@{{").removeSuffix("}}").toLongOrNull()?.let {
				ids.add(it.toString())
			}
		}
		mentionRegex.findAll(post.referencePost?.text ?: "")?.forEach {
			it.value.removePrefix("@{{").removeSuffix("}}").toLongOrNull()?.let {
				ids.add(it.toString())
			}
		}

		val profileIds = mutableListOf<Long>()
		post.starDouble?.activeProfileIds?.let {
			profileIds.addAll(it)
		}
		post.starDouble?.inactiveProfileIds?.let {
			profileIds.addAll(it)
		}
		if (profileIds.isNotEmpty()) {
			// Star-double ids are joined into one element, so the final string is one comma list.
			// Mentions ["5"] plus profiles [7, 8] give "5,7,8", and duplicates are kept.
			ids.add(profileIds.joinToString(","))
		}

		if (ids.isNotEmpty()) {
			CastlRestClient.getInstance().getProfiles(ids.joinToString(","), object : MobileCallback<ListResponse<ProfileMinimal>, ProfileMinimal>() {
				override fun onListResponse(list: List<ProfileMinimal?>?, meta: Meta?, statusCode: Long) {
					super.onListResponse(list, meta, statusCode)
					list?.let { list ->
						// The response lists every referenced profile, so it replaces the current list.
						post.referencedProfiles = mutableListOf<ProfileMinimal>()
						for (profile in list) {
							profile?.let { profile ->
								AppLogger.debug(TAG, profile.toString())
								// Null profiles are skipped. plus builds a new list for each
								// profile.
								post.referencedProfiles = post.referencedProfiles?.plus(profile)
							}
						}
						updates.value = PostUpdate(post.id, UpdateKind.REFERENCED_PROFILES)
					}
				}
			})
		}

		// Only the first reference is checked, and a bet is fetched only for the
		// shared_challenge_bet type.
		post.references.firstOrNull()?.let {

			if (it.type == ReferenceType.shared_challenge_bet) {
				AppLogger.debug(TAG, "load bet ${it.id}")
				CastlRestClient.getInstance().getChallengeBet(it.id, object : MobileCallback<SingleResponse<ChallengeBet>, ChallengeBet>() {
					override fun onSingleResponse(bet: ChallengeBet?, statusCode: Long) {
						AppLogger.debug(TAG, "loaded bet ${bet}")
						super.onSingleResponse(bet, statusCode)
						bet?.let { bet ->
							AppLogger.debug(TAG, "found bet ${bet}")
							post.challengeBet = bet
							updates.value = PostUpdate(post.id, UpdateKind.CHALLENGE_BET)
						}
					}
				})
			}
		}
	}

	/**
	 * Carries the id of the changed post and what changed; ALL is used for deletes, recommend,
	 * report and failed reloads.
	 */
	class PostUpdate(val id: Long, val payload: UpdateKind)
	enum class UpdateKind {
		ALL,
		REFERENCED_PROFILES,
		CHALLENGE_BET,
		STARS,
		EMOIJI_STARS,
		COMMENT,
	}
}
