/*
 * A thin wrapper over android.util.Log; error passes a null throwable through when there is none.
 */
package logging

import android.util.Log

object Logger {
    fun error(tag: String, throwable: Throwable?, message: String) {
        Log.e(tag, message, throwable)
    }

    fun info(tag: String, message: String) {
        Log.i(tag, message)
    }
}
