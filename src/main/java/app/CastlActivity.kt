/*
 * Abstract base activity that turns requests from web-page fragments into native actions: dialogs,
 * the media viewer, sounds, share sheets, purchases and logout. Subclasses supply page navigation,
 * profile, location and notification handling through the abstract methods. Most calls are routed
 * either by looking up a fragment by UUID or by taking the first added, visible
 * MediaPickerFragment. Billing follows the start/stop lifecycle, and a purchase callback is fired
 * once by the listener methods and then cleared. A share config kept by showShareSheet is
 * completed in onActivityResult when a crop result arrives.
 */
package app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import app.auth.AppLogger
import app.auth.AuthPrefs
import app.billing.BillingManager
import app.billing.PurchaseListener
import app.main.MediaPickerFragment
import app.media.ImageCodec
import app.media.MediaConstants
import app.media.MediaPlayerFactory
import app.media.PermissionUtil
import app.media.ShareHelper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.yalantis.ucrop.UCrop
import com.google.gson.JsonObject
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import org.json.JSONObject
import rocks.castl.castl.MainActivity
import rocks.castl.castl.R
import rocks.castl.castl.cordova.CastlCordovaFragment
import rocks.castl.castl.cordova.plugin.ActionSheetProvider
import rocks.castl.castl.mediaviewer.MediaViewerActivity
import rocks.castl.castl.model.api.Product
import rocks.castl.castl.model.app.MediaAsset
import rocks.castl.castl.model.appnotification.AppNotification
import rocks.castl.castl.model.config.ActionSheetConfig
import rocks.castl.castl.model.config.AlertConfig
import rocks.castl.castl.model.config.ChooseMediaConfig
import rocks.castl.castl.model.config.ConfirmConfig
import rocks.castl.castl.model.config.DetailsPageConfig
import rocks.castl.castl.model.config.EditMediaAssetConfig
import rocks.castl.castl.model.config.MediaViewerConfig
import rocks.castl.castl.model.config.PlayAudioConfig
import rocks.castl.castl.model.config.ProfileConfig
import rocks.castl.castl.model.config.ReadyConfig
import rocks.castl.castl.model.config.ShareSheetConfig
import rocks.castl.castl.model.config.TransferStarsConfig
import rocks.castl.castl.model.config.UpdateMasterPageConfig
import rocks.castl.castl.model.config.UpdatePageConfig
import rocks.castl.castl.model.config.details.RightBarButtonItem
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient

abstract class CastlActivity : AppCompatActivity(), PurchaseListener {

    /**
     * Non-null only between onStart and onStop; purchase calls outside that window start nothing.
     */
    private var billingManager:BillingManager? = null

    /**
     * Holds the callback of the latest purchaseProduct call; a new purchase replaces it, and
     * onItemConsumed or onPurchaseError fires it once and clears it.
     */
    var purchaseCallback:CastlCallback<String>? = null

    companion object {
        val TAG: String = CastlActivity::class.java.simpleName

        /**
         * Runs once when the class loads, so this tag's debug output is enabled before any
         * instance logs.
         */
        init {
            AppLogger.enableTag(TAG)
        }
    }

    /**
     * Time in milliseconds of the last media viewer launch, or 0 once the viewer has returned;
     * used to ignore repeated opens.
     */
    private var mediaViewerOpened = 0L

    /**
     * Share config waiting for a crop result; read and cleared in onActivityResult.
     */
    private var pendingShareConfig:ShareSheetConfig? = null

    abstract fun dismissDetailsPage()

    abstract fun openDetailsPage(config: DetailsPageConfig?)

    abstract fun showProfile(config: ProfileConfig?)

    abstract fun lockUi()

    abstract fun unlockUi()

    abstract fun updateMasterPage(config: UpdateMasterPageConfig?)

    abstract fun chooseProfilePic(callback: CastlCallback<Boolean>?)

    abstract fun getLocation(callback: CastlCallback<Location>?)

    abstract fun publishAppNotification(notification: AppNotification?)

    /**
     * Delegates to softLogout, so nothing is cleared until the user confirms the dialog.
     */
    open fun logout() {
        AppLogger.debug(TAG, "logout")
        softLogout()
    }

    /**
     * Status is stored as a JSON string in the preferences file named after the app; returns null
     * when no value has been stored.
     */
    open fun getRegistrationStatus():JSONObject? {
        val preferences = getSharedPreferences(
                getString(R.string.app_name),
                Context.MODE_PRIVATE)
        val registrationStatus = preferences.getString(getString(R.string.preference_registration_status), null)
        return if (registrationStatus != null) {
            CastlRestClient.getInstance().toJSONObject(registrationStatus)
        } else null
    }

    /**
     * A null status removes the key instead of storing a string; apply writes asynchronously.
     */
    open fun setRegistrationStatus(status:JSONObject?){
        if (status == null) {
            getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().remove(
                getString(R.string.preference_registration_status)
            ).apply()
        } else {
            getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit().putString(
                getString(R.string.preference_registration_status),
                status.toString()
            ).apply()

        }
    }

    /**
     * Opens location settings only when location permission is already granted; otherwise the call
     * does nothing. A missing settings screen is silently ignored.
     */
    open fun goToLocationSettingsOrPermission() {

        if (PermissionUtil.hasPermissions(this, PermissionUtil.locationPermissions)) {
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // do nothing
            }
        }
    }

    open fun openMediaViewer(config: MediaViewerConfig?) {
        if (null == config) {
            return
        }
        // Debounce: opened at t=5000 ms, a call at t=5600 ms returns because 600 < 1000. The reset
        // in onActivityResult lifts the block once the viewer returns.
        if (System.currentTimeMillis() - mediaViewerOpened < 1000) {
            return
        }
        AppLogger.debug(MainActivity.TAG, "openMediaViewer " + config.uuid + " " + config.toString())

        val intent = Intent(this, MediaViewerActivity::class.java)
        // The whole config travels as a Gson JSON string in the intent extra.
        intent.putExtra(MediaConstants.VIEWER_CONFIG_KEY, CastlRestClient.getGson().toJson(config))

        startActivityForResult(intent, MediaViewerActivity.REQUEST_OPEN_MEDIA_VIEWER)
        mediaViewerOpened = System.currentTimeMillis()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reset before the result code check so that a cancelled viewer also clears the debounce.
        if (MediaViewerActivity.REQUEST_OPEN_MEDIA_VIEWER == requestCode) {
            mediaViewerOpened = 0
        }
        if (RESULT_OK != resultCode) {
            return
        }
        // On a crop result, reads cacheDir/ucrop.png, encodes it as a base64 PNG at quality 100
        // with the PNG prefix, puts it in the pending config and shows the share sheet with it.
        // The pending config is cleared whether or not the file existed.
        if (UCrop.REQUEST_CROP == requestCode && pendingShareConfig != null) {
            val croppedFile = File(cacheDir, "ucrop.png")
            if (croppedFile.exists()) {
                val croppedBitmap = BitmapFactory.decodeFile(croppedFile.absolutePath)
                pendingShareConfig!!.image = ImageCodec.PNG_PREFIX + ImageCodec.encodeBase64Image(croppedBitmap, Bitmap.CompressFormat.PNG, 100)
                showShareSheet(pendingShareConfig)
            }
            pendingShareConfig = null
        }
    }

    /**
     * PurchaseListener
     */

    override fun onItemConsumed(sku:String?) {
        // A successful purchase reports the sku; clearing ensures the callback fires at most once.
        purchaseCallback?.onResult(sku)
        purchaseCallback = null
    }

    override fun onPurchaseError(resultCode: Int) {
        // Errors reach the callback as null; the result code is not passed on.
        purchaseCallback?.onResult(null)
        purchaseCallback = null
    }

    override fun onStart() {
        super.onStart()
        // A new manager each start, with this activity as both context and purchase listener.
        billingManager = BillingManager(this, this)
    }

    override fun onStop() {
        super.onStop()
        billingManager?.disconnect()
        billingManager = null
    }


    open fun purchaseProduct(product: String?, callback: CastlCallback<String>?) {
        AppLogger.debug(TAG, "purchase product $product")
        purchaseCallback = callback
        // Before onStart or after onStop the manager is null, so the callback is stored but no
        // purchase flow starts.
        billingManager?.launchPurchaseFlow(product)
    }

    open fun getPurchaseProducts(callback: CastlCallback<List<Product>>) {
        // When the manager is null the callback is never invoked.
        billingManager?.run {
            callback.onResult(billingManager?.products)
        }
    }

    /**
     * Does nothing here; subclasses may override.
     */
    open fun transferStars(config: TransferStarsConfig?){
    }

    /**
     * Builds a details page whose right button sends the action {"submit": true}. The type is
     * appended directly to the path: type "group" gives "/chats/creategroup", and null gives
     * "/chats/create".
     */
    open fun openChatCreate(type:String?){
        val button = RightBarButtonItem()
        button.title = getString(R.string.chat_continue)
        val action = JsonObject()
        action.addProperty("submit", true)
        button.action = action

        val config = DetailsPageConfig()
        config.rightBarButtonItem = button
        config.title = getString(R.string.chat_new)
        config.url = "/chats/create" + (type ?: "")
        openDetailsPage(config)
    }

    open fun openChatRoom(roomId:String){
        val config = DetailsPageConfig()
        // Each call gives the page a fresh random UUID and an empty title.
        config.uuid = UUID.randomUUID().toString()
        config.url = "/chats/room/$roomId"
        config.title = ""
        openDetailsPage(config)
    }

    /**
     * Without a config or UUID nothing happens. The cordova fragment and main fragment matching
     * the UUID are notified independently: the first gets ready() with no arguments, the second
     * gets the config, and a missing one is only logged.
     */
    fun ready(config: ReadyConfig?) {
        config?.let {
            if (it.uuid != null) {
                AppLogger.debug(TAG, "uuid ready ${it.uuid}")
                val cordovaFragment = CastlCordovaFragment.findCastlCordovaFragmentByUUID(it.uuid, supportFragmentManager, 0)

                val mainFragment = MediaPickerFragment.findMainFragmentOfCorodvaFragment(it.uuid, null, supportFragmentManager)

                cordovaFragment?.apply {
                    ready()
                } ?: run {
                    AppLogger.debug(TAG, "cordovaFragment not found ${it.uuid}")
                }

                mainFragment?.apply {
                    ready(config)
                } ?: run {
                    AppLogger.debug(TAG, "mainFragment not found ${it.uuid}")
                }
            }

        }
    }

    /**
     * The main fragment is looked up and updated only when a cordova fragment with the config's
     * UUID exists.
     */
    open fun updatePage(config: UpdatePageConfig?) {
        if (config == null) {
            return
        }
        val corodvaFragment = CastlCordovaFragment.findCastlCordovaFragmentByUUID(config.uuid, supportFragmentManager, 0)

        corodvaFragment?.apply {
            updatePage(config)
            val mainFragment = MediaPickerFragment.findMainFragmentOfCorodvaFragment(config.uuid, null, supportFragmentManager)
            mainFragment.updatePage(config)
        }
    }

    /**
     * Forwards the handler id to the fragment with this UUID; with no match the call does nothing.
     */
    open fun updateHandlerComplete(uuid:String?, handler: Long) {
        val corodvaFragment = CastlCordovaFragment.findCastlCordovaFragmentByUUID(uuid, supportFragmentManager, 0)

        corodvaFragment?.apply {
            updateHandlerComplete(handler)
        }
    }

    /**
     * Returns early when the config or its audio file is null.
     */
    open fun playSound(config: PlayAudioConfig?) {
        config?.audioFile ?: run {
            return
        }

        val type = config.options?.type

        // No type or standard: MediaPlayer.create returns a prepared player and starts it at once.
        // System: the factory creates the player. Alert: the same as system plus a 100 ms
        // vibration. Any other type returns without playing.
        val player = when (type) {
            null, PlayAudioConfig.AudioType.standard -> MediaPlayer.create(this, config.audioFile!!.resource)?.apply { start() }
            PlayAudioConfig.AudioType.system -> {
                MediaPlayerFactory.createPlayer(this, config.audioFile!!.resource)
            }
            PlayAudioConfig.AudioType.alert -> {
                val result = MediaPlayerFactory.createPlayer(this, config.audioFile!!.resource)
                // VibrationEffect exists only from API 26, so older devices use the duration-only
                // vibrate call.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    (getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator)?.vibrate(
                        VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
                } else {
                    //deprecated in API 26
                    (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(100)
                }
                result
            }
            else -> return
        }
        // The prepared listener starts players that prepare later, and the completion listener
        // releases each player after playback, so no reference is kept here.
        player?.apply {
            setOnPreparedListener(MediaStartListener)
            setOnCompletionListener(MediaReleaseListener)
        }

    }

    /**
     * Picks the first added, visible MediaPickerFragment whose tag is not SHOOTING_STAR_FRAGMENT.
     * With a null config or no match, the callback is never called.
     */
    open fun chooseMedia(config: ChooseMediaConfig?, callback: CastlCallback<List<MediaAsset>?>) {

        config?.apply {
            supportFragmentManager.fragments.firstOrNull { it.isAdded && !it.isHidden && it is MediaPickerFragment && !listOf("SHOOTING_STAR_FRAGMENT").contains(it.tag) }?.apply {
                AppLogger.debug(TAG, "FOUND $this")
                if (this is MediaPickerFragment) {
                    chooseMedia(config, callback)
                }
            }
        }
    }

    /**
     * Same search as chooseMedia, but it excludes DETAILS_FRAGMENT instead; a null config is
     * passed on unchanged.
     */
    open fun editMediaAsset(config: EditMediaAssetConfig?, callback: CastlCallback<MediaAsset?>?) {

        supportFragmentManager.fragments.firstOrNull {
            it.isAdded && !it.isHidden && it is MediaPickerFragment && !listOf("DETAILS_FRAGMENT").contains(it.tag)
        }?.let {
            if (it is MediaPickerFragment) {
                it.editMediaAsset(config, callback)
            }
        }


    }

    /**
     * A null config gives an empty title and message. Because the dialog is cancelable, the
     * callback gets true on any dismissal, whether by OK, back or an outside tap.
     */
    open fun alert(config: AlertConfig?, callback: CastlCallback<Boolean>?) {

        val builder = AlertDialog.Builder(this)
        builder.setTitle(config?.title ?: "")
        builder.setMessage(config?.message ?: "")
        builder.setCancelable(true)
        builder.setPositiveButton(R.string.ok, DismissClickListener)
        builder.setOnDismissListener(DialogInterface.OnDismissListener {
            callback?.onResult(true)
        })

        builder.show()
    }

    /**
     * Stateless and shared by every alert; it only closes the dialog, which then triggers that
     * dialog's dismiss listener.
     */
    object DismissClickListener : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, which: Int) {
            di.dismiss()
        }

    }


    object MediaStartListener : MediaPlayer.OnPreparedListener {
        override fun onPrepared(mediaPlayer: MediaPlayer) {
            mediaPlayer.start()
        }
    }

    object MediaReleaseListener : MediaPlayer.OnCompletionListener {
        override fun onCompletion(mediaPlayer: MediaPlayer) {
            mediaPlayer.release()
        }

    }

    /**
     * Uses the same fragment search as chooseMedia, and the fragment must also implement
     * ActionSheetProvider, or nothing happens.
     */
    open fun actionSheet(actionSheetConfig: ActionSheetConfig, callback: CastlCallback<ActionSheetConfig.Action>?) {
        supportFragmentManager.fragments.firstOrNull {
            it.isAdded && !it.isHidden && it is MediaPickerFragment && !listOf("SHOOTING_STAR_FRAGMENT").contains(it.tag)
        }?.let {
            if (it is ActionSheetProvider) {
                it.actionSheet(actionSheetConfig, callback)
            }
        }

    }

    /**
     * With a null config the callback is never called.
     */
    fun confirm(config: ConfirmConfig?, callback: CastlCallback<Boolean>) {

        config?.let {
            // Set by either button, so the dismiss that follows a click does not report a second
            // result. A back press or outside tap reports false exactly once.
            var answered = false
            val builder = AlertDialog.Builder(this)
            builder.setTitle(config.title)
            builder.setMessage(config.message)
            builder.setPositiveButton(config.confirmText, DialogInterface.OnClickListener { dialog, which ->
                answered = true
                callback.onResult(true)
            })
            builder.setNegativeButton(config.cancelText, DialogInterface.OnClickListener { dialog, which ->
                answered = true
                callback.onResult(false)
            })
            builder.setOnDismissListener(DialogInterface.OnDismissListener {
                if (!answered) {
                    callback.onResult(false)
                }
            })
            builder.show()

        }
    }

    /**
     * Shows a generic error alert with no callback.
     */
    open fun handleGeneralError() {
        val config = AlertConfig()
        config.title = getString(R.string.error)
        config.message = getString(R.string.generic_error)
        alert(config, null)
    }

    /**
     * The config must be non-null. The result from ShareHelper is kept so that a later crop result
     * can add the image and show it again.
     */
    open fun showShareSheet(config:ShareSheetConfig?){
        pendingShareConfig = ShareHelper.shareConfig(this, config!!)

    }

    /**
     * Only OK clears data and closes the app; cancel leaves everything untouched.
     */
    open fun softLogout() {
        AppLogger.debug(TAG, "softLogout")

        MaterialAlertDialogBuilder(this).run {
            setTitle(R.string.drawer_exit)
            setMessage(R.string.drawer_logout_message_soft)
            setPositiveButton(R.string.ok, DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                // The weak reference does not keep the activity alive after finishAffinity; if it
                // is already collected when the task runs, nothing is cleared.
                DeleteCacheTask().execute(WeakReference<Context>(this@CastlActivity))
                finishAffinity()
            })
            setNegativeButton(R.string.cancel, null)
            show()
        }
    }

    class DeleteCacheTask : AsyncTask<WeakReference<Context>, Void, Void>() {

        override fun onPostExecute(result:Void?) {

        }

        /**
         * Skips any file or directory whose name contains "store_v3", including everything inside
         * it. Children are deleted first because a non-empty directory cannot be deleted. A false
         * result from delete is ignored, and only a SecurityException is logged.
         */
        fun deleteRecursively(fileOrDirectory: File) {
            if (fileOrDirectory.name.contains("store_v3")) {
                return
            }
            if (fileOrDirectory.isDirectory) {
                for (child in fileOrDirectory.listFiles()) {
                    deleteRecursively(child)
                }
            }
            AppLogger.debug(TAG, "delete $fileOrDirectory")
            try {
                fileOrDirectory.delete()
            } catch (e:SecurityException) {
                AppLogger.debug(TAG, "could not delete $fileOrDirectory")
            }

        }

        /**
         * Order: token, auth preferences and default preferences (committed synchronously), then
         * the REST client reset, then the internal and external cache directories.
         */
        override fun doInBackground(vararg params: WeakReference<Context>?):Void? {
            val context = params[0]?.get() ?: run {
                return null
            }


            AuthPrefs.clearToken(context)
            try{
                AuthPrefs.getPrefs(context).edit().clear().commit()
                PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit()
            } catch (e:SecurityException) {
                //do nothing
            }


            CastlRestClient.getInstance().reset()
            deleteRecursively(context.cacheDir)
            // The external cache dir can be null, for example when shared storage is unavailable,
            // so it is deleted only when present.
            val dir = context.externalCacheDir

            if (dir != null) {
                deleteRecursively(dir)
            }
            return null
        }
    }


}
