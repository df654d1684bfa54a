package common

import android.util.Log

// Logs a failure with its stack trace at error level.
public fun logError(tag: String, message: String, e: Throwable) {
    Log.e(tag, message, e)
}
