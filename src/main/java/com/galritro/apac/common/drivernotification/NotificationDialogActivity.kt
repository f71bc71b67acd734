/*
 * Turns an intent built by newIntent into a dialog the driver cannot dismiss without answering,
 * speaks the given text once text-to-speech is ready, and on either button broadcasts the answer
 * back to the notification's package before closing. The tag, notification and speech extras come
 * from newIntent, so the activity is meant to be started through it; a missing tag or notification
 * fails in onCreate.
 */
package com.galritro.apac.common.drivernotification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.tts.TextToSpeech

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.galritro.apac.common.drivernotification.models.Notification

/**
 * Shows a notification to the driver, reads the speech text aloud, and answers with a broadcast
 * to the notification's package: the tag's prefix + ".ack" or ".cancel", with the notification
 * id in the extra tag + ".id".
 */
class NotificationDialogActivity : AppCompatActivity() {

    private var tts: TextToSpeech? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tag = intent.getStringExtra(EXTRA_TAG)!!
        val notification = intent.getSerializableExtra(EXTRA_NOTIFICATION) as Notification
        val speech = intent.getStringExtra(EXTRA_SPEECH)

        // Speech waits for the engine's init callback; QUEUE_FLUSH drops anything still being
        // spoken, and the notification id serves as the utterance id.
        tts = TextToSpeech(this) { status ->
            if (status == TextToSpeech.SUCCESS && speech != null) {
                tts?.speak(speech, TextToSpeech.QUEUE_FLUSH, null, notification.id)
            }
        }

        AlertDialog.Builder(this)
            .setTitle(notification.title)
            .setMessage("${notification.subtitle}\n\n${notification.message}")
            .setCancelable(false)
            .setPositiveButton(notification.positiveBtn) { _, _ -> answer(tag, notification, "ack") }
            .setNegativeButton(notification.negativeBtn) { _, _ -> answer(tag, notification, "cancel") }
            .show()
    }

    private fun answer(tag: String, notification: Notification, action: String) {
        // Example: tag "com.x.notify" gives the action "com.x.ack" or "com.x.cancel" and the extra
        // key "com.x.notify.id"; setPackage limits delivery to the notification's app.
        sendBroadcast(
            Intent("${tag.substringBeforeLast('.')}.$action")
                .setPackage(notification.packageName)
                .putExtra("$tag.id", notification.id)
        )
        finish()
    }

    override fun onDestroy() {
        // Releases the speech engine started in onCreate.
        tts?.shutdown()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_TAG = "tag"
        private const val EXTRA_NOTIFICATION = "notification"
        private const val EXTRA_SPEECH = "speech"

        fun newIntent(context: Context, tag: String, notification: Notification, speech: String): Intent =
            Intent(context, NotificationDialogActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_TAG, tag)
                .putExtra(EXTRA_NOTIFICATION, notification)
                .putExtra(EXTRA_SPEECH, speech)
    }
}
