/*
 * Wraps one runtime permission request for a ComponentActivity, ending in a success or a failure
 * callback.
 */
package com.galritro.apac.common.permissions

import android.content.pm.PackageManager

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class TNPermissionRequest(val permission: String) {

    companion object {
        /**
         * Granted: enableSuccessCallback at once. Refused before: enableFailureCallback, unless
         * forceShowingPermission asks the user again. Otherwise the system asks the user, and the
         * answer calls one of the two.
         */
        fun requestAppPermissions(
            activity: ComponentActivity,
            request: TNPermissionRequest,
            forceShowingPermission: Boolean = false,
            enableSuccessCallback: () -> Unit,
            enableFailureCallback: () -> Unit = {}
        ) {
            if (ContextCompat.checkSelfPermission(activity, request.permission) == PackageManager.PERMISSION_GRANTED) {
                enableSuccessCallback()
            } else if (!forceShowingPermission && ActivityCompat.shouldShowRequestPermissionRationale(activity, request.permission)) {
                enableFailureCallback()
            } else {
                // Registering through the registry with a key, rather than
                // registerForActivityResult, lets this run after the activity has started; the key
                // is the same for every request of one permission, so a later request replaces the
                // earlier callback.
                activity.activityResultRegistry.register(
                    "TNPermissionRequest:${request.permission}",
                    ActivityResultContracts.RequestPermission()
                ) { granted ->
                    if (granted) enableSuccessCallback() else enableFailureCallback()
                }.launch(request.permission)
            }
        }
    }
}
