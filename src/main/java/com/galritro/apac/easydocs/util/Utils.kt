/*
 * Formats epoch millis as a two-line local date and time, and runs a repeating dot animation on a
 * TextView.
 */
package com.galritro.apac.easydocs.util

import android.os.Handler
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class Utils {

    companion object {
        @JvmStatic
        fun longToDateString(millis: Long): String {
            val simpleDateFormat = SimpleDateFormat("dd/M/yy\nhh:mm a")
            simpleDateFormat.timeZone = TimeZone.getDefault()
            return simpleDateFormat.format(Date(millis))
        }

        /**
         * Lives in the companion object, so every running animation shares this counter.
         */
        var count = 0
        /**
         * Reuses the given handler or creates one, and returns it.
         */
        fun loadingTextAnimation(text: TextView, baseText: String, handler: Handler?): Handler {

            val h = handler ?: Handler()
            h.post(object : Runnable {
                override fun run() {
                    count++
                    text.text = baseText + when (count) {
                        1 -> "."
                        2 -> ".."
                        3 -> {
                            count = 0
                            "..."
                        }
                        else -> ""
                    }
                    // The runnable posts itself again, so it keeps running until its callbacks are
                    // removed.
                    h.postDelayed(this, 1000)
                }
            })

            return h
        }
    }

}
