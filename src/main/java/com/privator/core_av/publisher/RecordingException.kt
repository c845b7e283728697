package com.privator.core_av.publisher

/**
 * Error recording exception
 * @constructor
 *
 * @param message the error reason
 */
class RecordingException(message: String) : Throwable(message)
