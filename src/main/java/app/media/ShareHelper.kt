/*
 * Shares text and base64-encoded images through Android intents, either to one fixed app package
 * or through the system chooser. shareConfig picks the text for the chosen app and, for challenge
 * shares, replaces the image with a 1080x1080 overlay render before calling share. share writes
 * the image to the cache directory and exposes it through a FileProvider URI so the receiving app
 * can read it. A non-square challenge image opens a crop screen instead of sharing, and
 * shareConfig then returns the config rather than null. A missing target app leads to its Play
 * Store page.
 */
package app.media

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import rocks.castl.castl.R
import rocks.castl.castl.model.config.ShareSheetConfig
import rocks.castl.castl.model.config.ShareSheetContextConfigChallenge

class ShareHelper {
    /**
     * The package name is used both to address the send intent and to build the Play Store link;
     * UNDEFINED has none and is routed to the chooser instead.
     */
    enum class ShareTarget constructor(val packageName: String?) {
        WHATSAPP("com.whatsapp"),
        FACEBOOK("com.facebook.katana"),
        INSTAGRAM("com.instagram.android"),
        UNDEFINED(null);

        companion object {
            /**
             * Matching ignores case, so "WhatsApp" gives WHATSAPP; null or any other string gives
             * UNDEFINED.
             */
            fun fromName(targetStr: String?): ShareTarget {
                if (targetStr != null) {
                    when (targetStr.toLowerCase()) {
                        "whatsapp" -> return ShareTarget.WHATSAPP
                        "facebook" -> return ShareTarget.FACEBOOK
                        "instagram" -> return ShareTarget.INSTAGRAM
                    }
                }
                return ShareTarget.UNDEFINED
            }
        }
    }

    companion object {

        /**
         * Returns null for a null image; otherwise each call writes a new uniquely named temp file
         * whose prefix is the app name, and returns a content URI under the app's provider
         * authority.
         */
        private fun saveBitmapToCache(context: Context, encodedImage: String?): Uri? {
            if (encodedImage == null) {
                return null
            }

            val dir = File(context.cacheDir, "share_files/")

            if (!dir.exists()) {
                dir.mkdirs()
            }

            val cacheFile = File.createTempFile(context.getString(R.string.app_name), ".jpg", dir)
            val fOut = FileOutputStream(cacheFile)
            // The stream is closed in finally, so a decoding failure still releases the file
            // handle before the exception propagates.
            try {
                val b = ImageCodec.decodeBase64Image(encodedImage)
                b.compress(Bitmap.CompressFormat.PNG, 100, fOut)
            } finally {
                fOut.close()
            }
            return FileProvider.getUriForFile(context, "rocks.castl.castl.fileprovider", cacheFile)
        }

        /**
         * Returns null once sharing has been handed off, or the unchanged config when a crop
         * screen was started and nothing was shared.
         */
        fun shareConfig(context: Context, config: ShareSheetConfig): ShareSheetConfig? {
            val App = config.app

            // Instagram gets no text, Facebook gets the fblink value, and every other app,
            // including a null app, gets the plain text.
            val text = when(App){
                ShareSheetConfig.App.instagram -> null
                ShareSheetConfig.App.facebook -> config.fblink
                else -> config.text
            }

            var image = config.image

            // Only challenge shares are re-rendered; other contexts share the image exactly as
            // given.
            if(config.context == ShareSheetConfig.ShareContext.challenge){
                val contextConfigChallenge = config.contextConfig as ShareSheetContextConfigChallenge?
                if (contextConfigChallenge != null){
                    // Missing challenge fields become empty strings, and promoStars defaults to
                    // "100". If rendering returns null because a crop screen was started, nothing
                    // is shared yet and the config is returned.
                    image = renderInstagramImage(context, config.image,
                            contextConfigChallenge.shareType ?: "",
                            contextConfigChallenge.hashtag?: "",
                            contextConfigChallenge.promoCode?: "",
                            contextConfigChallenge.promoStars?: "100")
                }
            }

            // Checking the original image tells a started crop apart from a share that never had
            // an image, which goes on with text only.
            if (config.image != null && image == null){
                // cropping mode active
                return config
            }

            // The enum constant's name is matched case-insensitively, so a null app or an
            // unmatched name ends in the chooser.
            this.share(context, ShareTarget.fromName(config.app?.name), text, image)

            return null
        }


        /**
         * Returns null for a null image or when a crop screen was opened, the input unchanged when
         * it is non-square but no crop screen can be hosted, and otherwise a PNG base64 string of
         * the decorated 1080x1080 image.
         */
        private fun renderInstagramImage(context: Context,
                                         encodedImage: String?,
                                         shareType: String,
                                         hashtag: String,
                                         promoCode : String,
                                         promoStars: String): String? {

            if (encodedImage == null){
                return null
            }

            val original =
                    ImageCodec.decodeBase64Image(encodedImage)

            // Non-square images go to a 1:1 crop capped at 1080x1080, with its result written to
            // ucrop.png in the cache directory.
            if (original.width != original.height) {
                // without a cropping activity the image is shared as it is
                if(context !is AppCompatActivity){
                    return encodedImage
                }

                // start cropping
                val options = UCrop.Options()

                options.setActiveWidgetColor(
                        context.resources.getColor(R.color.colorPrimary))
                options.setToolbarColor(
                        context.resources.getColor(R.color.colorPrimary))
                options.setStatusBarColor(
                        context.resources.getColor(R.color.colorPrimaryVariant))
                options.setToolbarTitle(context.resources.getString(R.string.edit_image))

                val tmpUri = saveBitmapToCache(context, encodedImage)
                val destUri = Uri.fromFile(File(context.cacheDir, "ucrop.png"))

                if(tmpUri != null) {
                    val crop = UCrop.of(tmpUri, destUri)
                    crop.withAspectRatio(1f, 1f)
                    crop.withMaxResultSize(1080, 1080)
                    crop.withOptions(options)
                    crop.start(context)
                }
                // Null is returned here even when no crop was started, so the caller shares
                // nothing in that case.
                return null
            }

            // A square image of any size is scaled to 1080x1080, e.g. 540x540 is doubled, because
            // all drawing coordinates below assume that canvas.
            val scaled = Bitmap.createScaledBitmap(original, 1080, 1080, true)
            // prepare canvas
            val canvas = Canvas(scaled)

            // prepare default object
            val paint = Paint()
            paint.isAntiAlias = true

            // draw sharetype
            val shareTypeBmp = try {
                // The asset name comes from shareType, e.g. "win" opens
                // images/instagram_share_win.png; a missing asset gives null and that layer is
                // skipped.
                context.resources?.assets?.open("images/instagram_share_" + shareType + ".png")
                        ?.use { BitmapFactory.decodeStream(it) }
            } catch (e: IOException) {
                null
            }

            if(shareTypeBmp !=  null) {
                // The share-type layer is bottom-aligned: a 300-pixel-high bitmap is drawn at y =
                // 780.
                canvas.drawBitmap(shareTypeBmp, 0f, (1080 - shareTypeBmp.height).toFloat(), paint)
            }

            // draw clan code overlay
            val bgBmp = context.resources?.assets?.open("images/instagram_share_clancode.png")
                    ?.use { BitmapFactory.decodeStream(it) }

            if(bgBmp != null) {
                // Drawn after the share-type layer, so this overlay sits above it.
                canvas.drawBitmap(bgBmp, 0f, 0f, paint)
            }

            //draw promo stars and promocode
            paint.color = context.resources.getColor(R.color.colorPrimary)
            paint.textSize = 40f
            paint.isFakeBoldText = true

            // The y values are text baselines on the 1080 canvas; color and size must be set
            // before these calls because the same Paint is reused.
            canvas.drawText(promoStars, 473f, 71f, paint)
            canvas.drawText(promoCode, 883f, 71f, paint)

            //draw hashtag
            paint.color = context.resources.getColor(R.color.white)
            paint.textSize = 55f
            canvas.drawText("#" + hashtag, 227f, 934f, paint)

            return ImageCodec.encodeBase64Image(scaled, Bitmap.CompressFormat.PNG, 100)
        }

        /**
         * Only reached from the explicit-package path, where the target is not UNDEFINED; an
         * ActivityNotFoundException from this call is not caught here.
         */
        private fun openPlayStore(context: Context, target: ShareTarget) {
            context.startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + target.packageName)))
        }

        /**
         * Nothing happens when both text and image are null; when an image is present its type
         * takes precedence over text.
         */
        fun share(context: Context, target: ShareTarget, text: String?, encodedImage: String?) {
            if (text == null && encodedImage == null) {
                return
            }

            val uri = saveBitmapToCache(context, encodedImage)

            // The chooser is started from an Activity, so with any other context nothing is shared
            // even though the image was already cached.
            if (ShareTarget.UNDEFINED == target) {
                if (context !is Activity) {
                    return
                }

                // With an image, text is still attached, falling back to an empty string.
                if (uri != null) {
                    val builder = ShareCompat.IntentBuilder.from(context)
                    builder.setType("image/png")
                    builder.setStream(uri)
                    builder.setText(text?: "")
                    builder.setChooserTitle(context.getString(R.string.app_name))
                    builder.startChooser()
                } else if (text != null) {
                    val builder = ShareCompat.IntentBuilder.from(context)
                    builder.setType("text/plain")
                    builder.setText(text)
                    builder.setChooserTitle(context.getString(R.string.app_name))
                    builder.startChooser()
                }
                return
            }

            // Both extras may be set on one intent, so the target app receives the text alongside
            // the image.
            val intent = Intent(Intent.ACTION_SEND)
            if (target.packageName != null)
                intent.setPackage(target.packageName)

            if (uri != null) {
                intent.type = "image/png"
            } else {
                intent.type = "text/plain"
            }


            if (text != null) {
                intent.putExtra(Intent.EXTRA_TEXT, text)
            }

            if (uri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, uri)
            }

            // This exception is taken to mean the package is not installed, which leads to the
            // store page.
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // target app is not installed
                openPlayStore(context, target)
            }

        }
    }
}
