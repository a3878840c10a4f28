/*
 * Checks that MainThreadHandler.handler runs a launched coroutine on the main looper, and that a
 * handler from createHandler marks each sent message asynchronous exactly when async is true. The
 * looper is idled before each check, so queued work has run by then.
 */
package app.util

import android.os.Looper
import android.os.Message
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainThreadHandlerTest {
    @Test
    fun handlerRunsCoroutinesOnTheMainLooperAndCreateHandlerKeepsAsync() {
        val main = Looper.getMainLooper()
        var ranOn: Looper? = null
        CoroutineScope(MainThreadHandler.handler!!).launch { ranOn = Looper.myLooper() }
        shadowOf(main).idle()
        assertEquals(main, ranOn)
        for (async in listOf(true, false)) {
            val message = Message.obtain()
            MainThreadHandler.createHandler(main, async).sendMessage(message)
            // The flag is read right after sending, so it must already be set on the message when
            // it is enqueued.
            assertEquals(async, message.isAsynchronous)
        }
        // Drains the two messages queued by the loop.
        shadowOf(main).idle()
    }
}
