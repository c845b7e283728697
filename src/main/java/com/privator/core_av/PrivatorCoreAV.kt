/*
 * Holds the process-wide services that other parts reach through the static instance: a log
 * wrapper, one background executor, a Gson converter, a root EGL context and a main-thread
 * handler. Building a new object stores it in instance, so it replaces the earlier one for every
 * reader.
 */
package com.privator.core_av

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.gson.Gson
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.webrtc.EglBase

/**
 * The core AV instance that every part reaches through [instance].
 * The library's caller creates it once, with its application context.
 *
 * @property context the application context
 */
class PrivatorCoreAV(val context: Context) {

    /**
     * The logger, writing to Android's log
     */
    val logger: Logger? = Logger()

    /**
     * One background thread, where observers and listeners are called
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * The json converter
     */
    val gson = Gson()

    /**
     * The root EGL context shared by the texture helpers
     */
    val rootEglBase: EglBase? = EglBase.create()

    /**
     * Posts to the main thread
     */
    val mainThread = Handler(Looper.getMainLooper())

    init {
        // The property initializers above run first, in declaration order, so anyone reading
        // instance sees every field already set.
        instance = this
    }

    /**
     * Logger whose messages are tagged with the module that logs them
     */
    class Logger {
        /**
         * Each message is prefixed with its module number in brackets, so module 3 logging "ready"
         * writes "[3] ready" under one shared tag.
         */
        fun verbose(module: Int, message: String) = Log.v(TAG, "[$module] $message")

        fun debug(module: Int, message: String) = Log.d(TAG, "[$module] $message")

        fun info(module: Int, message: String) = Log.i(TAG, "[$module] $message")

        fun error(module: Int, message: String) = Log.e(TAG, "[$module] $message")
    }

    companion object {
        private const val TAG = "PrivatorCoreAV"

        /**
         * The last created core AV instance
         */
        var instance: PrivatorCoreAV? = null
            private set
    }
}
