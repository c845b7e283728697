package com.privator.core_av.publisher

/**
 * Error broadcasting exception
 * @constructor
 *
 * @param message the error reason
 */
class BroadcastingException(message: String) : Throwable(message)
