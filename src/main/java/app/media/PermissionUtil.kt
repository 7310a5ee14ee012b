/*
 * Checks and requests runtime permissions for fixed groups: camera, storage and location.
 * filterDenied is the shared step and returns the subset not yet granted. hasPermissions only
 * checks. ensurePermissions and ensureFragmentPermissions also request the missing permissions
 * with request code 32484 through the activity or fragment. They return whether everything was
 * already granted.
 */
package app.media

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

class PermissionUtil {

    companion object {
        @JvmField
        val cameraPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        @JvmField
        val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        @JvmField
        val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        @JvmStatic
        fun hasPermission(fragment: Fragment?, perms: Array<String>): Boolean {
            // Despite the name, this can trigger a permission request through the fragment.
            return ensureFragmentPermissions(fragment, perms)
        }

        /**
         * Only checks; requests nothing.
         */
        @JvmStatic
        fun hasPermissions(context: Context, perms: Array<String>): Boolean {
            return filterDenied(context, perms).isEmpty()
        }

        /**
         * Keeps the input order. For example, camera granted and storage denied gives
         * [WRITE_EXTERNAL_STORAGE].
         */
        private fun filterDenied(context: Context, perms: Array<String>): Array<String> {
            return perms
                .map { if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(context, it)) { null } else { it } }
                .filterNotNull()
                .toTypedArray()
        }

        fun ensurePermissions(context: Context, perms: Array<String>): Boolean {
            // A context that is not an Activity is reported as granted, without any check.
            if (context !is Activity) {
                return true
            }
            val denied = filterDenied(context, perms)
            if (denied.isNotEmpty()) {
                val reqId = 32484
                ActivityCompat.requestPermissions(context, denied, reqId)
            }
            // The result reflects the state before the request. New grants only arrive later
            // through the permission result callback.
            return denied.isEmpty()
        }

        fun ensureFragmentPermissions(fragment: Fragment?, perms: Array<String>): Boolean {
            // A null fragment, or one with no activity, returns true without checking.
            fragment?.activity?.let {
                val denied = filterDenied(it, perms)
                if (denied.isNotEmpty()) {
                    val reqId = 32484
                    fragment.requestPermissions(denied, reqId)
                }
                return denied.isEmpty()
            }
            return true
        }
    }
}
