package com.privator.core_av.capturer

/**
 * Capturer exception
 * @constructor
 *
 * @param message the error reason
 */
class CapturerException(message: String) : Throwable(message)
