// Stand-in for com.badoo.mobile.util.WeakHandler (android-weak-handler), which no registry here
// serves: it posts to the given looper through a plain Handler.
package com.badoo.mobile.util

import android.os.Handler
import android.os.Looper

class WeakHandler(looper: Looper) {

    private val handler = Handler(looper)

    /**
     * A plain Handler keeps the runnable strongly in its queue, whereas the library's WeakHandler
     * lets it go once the WeakHandler itself is collected.
     */
    fun post(runnable: Runnable) = handler.post(runnable)
}
