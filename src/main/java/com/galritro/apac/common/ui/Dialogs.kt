/*
 * Shows the dialogs and toasts the fleet apps share: a loading spinner, plain messages, a sign-in
 * prompt, a disabled-service notice and a menu of fleet apps. Each builder shows its dialog at
 * once and returns it, so callers keep the Dialog to dismiss later, as hideLoadingDialog does for
 * the loading one.
 */
package com.galritro.apac.common.ui

import android.app.Activity
import android.app.Dialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.galritro.apac.common.R
import com.galritro.apac.common.authentication.TNUserManager

/** Request code of the sign-in screen; its result comes back to the activity's onActivityResult. */
const val REQUEST_LOGIN = 10001

fun showToast(context: Context, text: String, length: Int) {
    Toast.makeText(context, text, length).show()
}

fun showLoadingDialog(activity: Activity, text: String): Dialog {
    // Example: 16 dp at density 2.0 gives 32 px of padding around the content and between spinner
    // and text.
    val padding = (16 * activity.resources.displayMetrics.density).toInt()
    val content = LinearLayout(activity).apply {
        setPadding(padding, padding, padding, padding)
        addView(ProgressBar(activity))
        addView(TextView(activity).apply {
            this.text = text
            setPadding(padding, 0, 0, 0)
        })
    }
    // Not cancelable, so the dialog stays until hideLoadingDialog or dismiss closes it.
    return AlertDialog.Builder(activity).setView(content).setCancelable(false).show()
}

fun hideLoadingDialog(dialog: Dialog?) {
    // Null or an already closed dialog is left alone.
    if (dialog?.isShowing == true) dialog.dismiss()
}

/**
 * The OK button only closes the dialog.
 */
fun showMsgDialog(activity: Activity, title: String, msg: String): Dialog =
    AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
        .setPositiveButton(R.string.ok, null)
        .show()

fun showMsgDialog(activity: Activity, title: String, msg: String, btnText: String, action: Runnable): Dialog =
    AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
        .setPositiveButton(btnText) { _, _ -> action.run() }
        .show()

/** Its button opens the sign-in screen for result REQUEST_LOGIN. */
fun showLoginRequiredDialog(activity: Activity): Dialog =
    AlertDialog.Builder(activity)
        .setTitle(R.string.login_required_title)
        .setMessage(R.string.login_required_msg)
        .setCancelable(false)
        .setPositiveButton(R.string.login) { _, _ ->
            activity.startActivityForResult(TNUserManager.loginIntent(), REQUEST_LOGIN)
        }
        .show()

/** Its button sends pendingIntent, if one is given, to come back once the service is enabled. */
fun showServiceDisabledDialog(activity: Activity, serviceCode: String, pendingIntent: PendingIntent? = null): Dialog =
    AlertDialog.Builder(activity)
        .setTitle(R.string.service_disabled_title)
        .setMessage(activity.getString(R.string.service_disabled_msg, serviceCode))
        .setPositiveButton(R.string.ok) { _, _ -> pendingIntent?.send() }
        .show()

/** Lists the fleet apps on this device; a tap opens one. */
fun showAppMenu(activity: Activity): Dialog {
    val pm = activity.packageManager
    // Every launcher activity whose package name starts with the fleet prefix, this app's own
    // included.
    val apps = pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
        .filter { it.activityInfo.packageName.startsWith(FLEET_PACKAGE_PREFIX) }
    return AlertDialog.Builder(activity)
        .setItems(apps.map { it.loadLabel(pm) }.toTypedArray()) { _, which ->
            val info = apps[which].activityInfo
            activity.startActivity(Intent(Intent.ACTION_MAIN).setClassName(info.packageName, info.name))
        }
        .show()
}

private const val FLEET_PACKAGE_PREFIX = "com.galritro.apac."
