/*
 * Records app open and close times and reports them through a REST client. On close, the current
 * millisecond time is stored in a private file named after the event. On the next open, that time
 * is read, and if more than a minute has passed, an "app_opened" event for now is sent. If a
 * stored time exists, an "app_closed" event for it is sent too, and the file is deleted. Sending
 * is asynchronous and its outcome is only logged. The file is deleted before the result arrives.
 * Only APP_CLOSED is ever written to disk.
 */
package app.media

import android.annotation.SuppressLint
import android.content.Context
import app.auth.AppLogger
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import rocks.castl.castl.restclient.CastlCallback
import rocks.castl.castl.restclient.CastlRestClient
import rocks.castl.castl.restclient.mobileapi.request.TrackRequest

class CastlEventTracker {

    enum class EventType {
        APP_OPENED,
        APP_CLOSED
    }

    companion object {
        private val tag = CastlEventTracker::class.java.simpleName
        /**
         * This is 60,000 ms. A reopen within this span after a stored close is not reported.
         */
        private const val oneMinute: Long = (1000 * 60)
        @SuppressLint("SimpleDateFormat")
        private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")

        private fun getDateFormat(): SimpleDateFormat {
            return dateFormat
        }

        private fun getTag(): String {
            return tag
        }

        /**
         * Returns the number on the file's first line. A missing file, an unreadable file, an
         * empty file or non-numeric text all yield 0, which track treats as "no stored close".
         */
        private fun readLastEventTime(context: Context, event: EventType): Long {
            try {
                // The file name is "event_" plus the enum constant name, for example
                // "event_APP_CLOSED". This must match writeEventTime and the deleteFile call in
                // track.
                val input = context.openFileInput("event_$event")
                val inputStreamReader = BufferedReader(InputStreamReader(input))
                val ts = inputStreamReader.readLine()
                inputStreamReader.close()
                input.close()
                AppLogger.debug(getTag(), "getLastEventTime $event $ts")
                return if (ts != null) { ts.toLong() } else { 0 }
            } catch (e: IOException) {
                AppLogger.debug(getTag(), "getLastEventTime $event 0")
                return 0
            } catch (e: NumberFormatException) {
                AppLogger.debug(getTag(), "getLastEventTime $event 0")
                return 0
            }
        }

        private fun sendSync(context: Context, request: TrackRequest) {
            AppLogger.debug(getTag(), "sync $request")
            // The callback only logs the outcome. Nothing is retried or written back to the file.
            CastlRestClient.getInstance().syncEvent(request, object: CastlCallback<Boolean>() {
                override fun onResult(result: Boolean) {
                    if (result) {
                        AppLogger.debug(getTag(), "sync successful")
                    } else {
                        AppLogger.debug(getTag(), "sync not successful")
                    }
                }
            })
        }

        @JvmStatic
        fun track(context: Context, event: EventType) {
            AppLogger.debug(getTag(), "track $event")
            when (event) {
                EventType.APP_OPENED -> {
                    val trackRequest = TrackRequest()
                    // With no stored close time, lastTime is 0. Then 0 + 60,000 < now holds, and
                    // the open is sent alone.
                    val lastTime = readLastEventTime(context, EventType.APP_CLOSED)
                    val now = System.currentTimeMillis()
                    // don't send small intervals
                    if (lastTime + oneMinute < now) {
                        // add current time and last time
                        trackRequest.events.add(TrackRequest.Event(EventType.APP_OPENED.name.lowercase(), getDateFormat().format(now)))
                        // Zero stands for a missing or unreadable close record, so no closed event
                        // is added in that case.
                        if (lastTime != 0.toLong()) {
                            trackRequest.events.add(TrackRequest.Event(EventType.APP_CLOSED.name.lowercase(), getDateFormat().format(lastTime)))
                            // Removing the record stops a later open from reporting the same close
                            // time again.
                            context.deleteFile("event_${EventType.APP_CLOSED}")
                        }
                        sendSync(context, trackRequest)
                    }
                }
                EventType.APP_CLOSED -> {
                    // Closing only persists the time. It is reported on the next open that passes
                    // the one-minute check.
                    writeEventTime(context, EventType.APP_CLOSED)
                }
            }
        }

        /**
         * MODE_PRIVATE replaces any earlier content with the current time. I/O errors are
         * swallowed, so the caller gets no sign of failure.
         */
        private fun writeEventTime(context: Context, event: EventType) {
            val currentTimeMillis = System.currentTimeMillis()
            AppLogger.debug(getTag(), "write $event $currentTimeMillis")
            var input: FileOutputStream? = null
            var inputStreamWriter: BufferedWriter? = null
            try {
                input = context.openFileOutput("event_$event", Context.MODE_PRIVATE)
                inputStreamWriter = BufferedWriter(OutputStreamWriter(input))
                inputStreamWriter.write(currentTimeMillis.toString())
            } catch (e: IOException) {
                // ignored; the streams are closed below
            } finally {
                inputStreamWriter?.newLine()
                inputStreamWriter?.close()
                input?.close()
            }
        }
    }
}
