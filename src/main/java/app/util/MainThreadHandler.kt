/*
 * Builds a coroutine dispatcher on the main looper that is backed by an async Handler, picking the
 * way to create that Handler by SDK level. The dispatcher is created once, when the object is
 * first used.
 */
package app.util

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import java.lang.reflect.Constructor
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {
    @JvmField
    val handler: HandlerDispatcher?
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // If creating the Handler or the dispatcher throws, for example because a reflective
        // lookup fails, the failure is swallowed and handler stays null, so callers have to check
        // for null.
        handler = runCatching { createHandler(Looper.getMainLooper(), true).asCoroutineDispatcher() }.getOrNull()
    }

    // An async handler comes from createAsync on API 28+ and from the hidden async constructor before that.
    @JvmStatic
    fun createHandler(looper: Looper, async: Boolean): Handler {
        // A synchronous request, or an SDK below Jelly Bean, always gets a plain Handler.
        return if (async && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Handler::class.java.getDeclaredMethod("createAsync", Looper::class.java)
                    .invoke(null, looper) as Handler
            } else {
                val declaredConstructor: Constructor<Handler> = try {
                    Handler::class.java.getDeclaredConstructor(
                        Looper::class.java,
                        Handler.Callback::class.java,
                        Boolean::class.javaPrimitiveType
                    )
                } catch (e: NoSuchMethodException) {
                    // If the three-argument constructor is missing, the method falls back to an
                    // ordinary synchronous Handler instead of throwing.
                    return Handler(looper)
                }
                declaredConstructor.newInstance(looper, null, true)
            }
        } else {
            Handler(looper)
        }
    }
}
