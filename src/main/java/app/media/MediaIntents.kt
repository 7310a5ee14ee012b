/*
 * Builds intents to pick images or videos, or to capture a photo or video with the camera, and
 * starts them from a fragment. Each intent carries an "INTENT_TYPE" extra (1 pick, 2 capture
 * image, 3 capture video), and that same number is used as the request code. handleResult reads
 * this extra from an intent returned earlier and launches the matching flow again. Every launcher
 * checks permissions through PermissionUtil, which requests any that are missing. The activity is
 * started only when all permissions were already granted, but the intent is returned either way.
 * Null comes back when the fragment has no activity or the capture file cannot be created.
 */
package app.media

import android.content.Intent
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import java.io.File
import java.io.IOException
import java.util.UUID
import rocks.castl.castl.R

class MediaIntents {

    companion object {
        @JvmStatic
        fun handleResult(fragment: Fragment, intent: Intent): Intent? {
            // Check if this is one of the intents that we created
            val type = intent.extras?.getInt("INTENT_TYPE", -1)
            return when (type) {
                // For a pick, the stored intent itself is wrapped in a new chooser.
                1 -> launchChooser(fragment, intent)
                // Captures create a fresh temporary file instead of reusing the earlier output
                // URI.
                2 -> captureImage(fragment)
                3 -> captureVideo(fragment)
                else -> null
            }
        }

        @JvmStatic
        fun captureImage(fragment: Fragment): Intent? {
            val context = fragment.activity
            if (context != null) {
                var result: Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                result.putExtra("INTENT_TYPE", 2) // 1 = pick, 2 = capture image, 3 = capture video

                try {
                    // The random UUID serves as the temp-file prefix. createTempFile appends more
                    // characters and the suffix.
                    val filename = UUID.randomUUID().toString()
                    val folderName = "recorded_media/"
                    // Files go into "recorded_media" under the app's external cache directory,
                    // which is created on first use.
                    val file = File(context.externalCacheDir, folderName)
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    val image = File.createTempFile(filename, ".jpg", file)
                    // FileProvider turns the file into a content URI that the camera app can write
                    // to. The authority must match a provider declared for the app.
                    val photoURI = FileProvider.getUriForFile(context, "rocks.castl.castl.fileprovider", image)
                    result.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                } catch (e: IOException) {
                    // Error occurred while creating the File
                    e.printStackTrace()
                    return null
                }

                // The capture starts only if camera and storage permissions are already held.
                // Otherwise the check requests them, and the caller still receives the intent with
                // its output URI.
                if (PermissionUtil.hasPermission(fragment, PermissionUtil.cameraPermissions)) {
                    fragment.startActivityForResult(result, 2)
                }
                return result
            }
            return null
        }

        @JvmStatic
        fun captureVideo(fragment: Fragment): Intent? {
            val context = fragment.activity
            if (context != null) {
                var result: Intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                result.putExtra("INTENT_TYPE", 3) // 1 = pick, 2 = capture image, 3 = capture video

                try {
                    val filename = UUID.randomUUID().toString()
                    val folderName = "recorded_media/"
                    val file = File(context.externalCacheDir, folderName)
                    if (!file.exists()) {
                        file.mkdirs()
                    }
                    val video = File.createTempFile(filename, ".mp4", file)
                    val videoURI = FileProvider.getUriForFile(context, "rocks.castl.castl.fileprovider", video)
                    result.putExtra(MediaStore.EXTRA_OUTPUT, videoURI)
                } catch (e: IOException) {
                    // Error occurred while creating the File
                    e.printStackTrace()
                    return null
                }

                // The video flow uses the same permission set and the same start-or-return
                // behavior as image capture.
                if (PermissionUtil.hasPermission(fragment, PermissionUtil.cameraPermissions)) {
                    fragment.startActivityForResult(result, 3)
                }
                return result
            }
            return null
        }

        fun launchChooser(fragment: Fragment, intent: Intent): Intent? {
            val context = fragment.activity
            if (context != null) {
                // The original intent is returned, not the chooser, so its INTENT_TYPE extra stays
                // at the top level where handleResult reads it.
                val chooser = Intent.createChooser(intent, context.getString(R.string.media_chooser_select_media))
                // Picking needs only the storage permission.
                if (PermissionUtil.hasPermission(fragment, PermissionUtil.storagePermissions)) {
                    fragment.startActivityForResult(chooser, 1)
                }
                return intent
            }
            return null
        }

        private fun mediaIntent(fragment: Fragment, multiple: Boolean): Intent? {
            val mimeTypes = arrayOf("image/*", "video/*")

            val intent = Intent(Intent.ACTION_PICK)
            // The wildcard type combined with EXTRA_MIME_TYPES narrows the choice to images and
            // videos in apps that honor that extra.
            intent.type = "*/*"
            // Allow only image and video
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            // Allow multiple selection
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)

            intent.putExtra("INTENT_TYPE", 1) // 1 = pick, 2 = capture image, 3 = capture video

            return launchChooser(fragment, intent)
        }

        private fun imageIntent(fragment: Fragment, multiple: Boolean): Intent? {
            val mimeTypes = arrayOf("image/*")

            val intent = Intent(Intent.ACTION_PICK)
            // Points the pick at the shared image collection.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
            // Allow only images
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            // Allow multiple selection
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)

            intent.putExtra("INTENT_TYPE", 1) // 1 = pick, 2 = capture image, 3 = capture video

            return launchChooser(fragment, intent)
        }

        private fun videoIntent(fragment: Fragment, multiple: Boolean): Intent? {
            val mimeTypes = arrayOf("video/*")

            val intent = Intent(Intent.ACTION_PICK)
            // Points the pick at the shared video collection.
            intent.setDataAndType(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/*")
            // Allow only videos
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            // Allow multiple selection
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)

            intent.putExtra("INTENT_TYPE", 1) // 1 = pick, 2 = capture image, 3 = capture video

            return launchChooser(fragment, intent)
        }

        @JvmStatic
        fun pickMedia(fragment: Fragment, multiple: Boolean): Intent? {
            return mediaIntent(fragment, multiple)
        }

        @JvmStatic
        fun pickImage(fragment: Fragment, multiple: Boolean): Intent? {
            return imageIntent(fragment, multiple)
        }

        @JvmStatic
        fun pickVideo(fragment: Fragment, multiple: Boolean): Intent? {
            return videoIntent(fragment, multiple)
        }
    }
}
