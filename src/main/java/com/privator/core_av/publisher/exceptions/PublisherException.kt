package com.privator.core_av.publisher.exceptions

/**
 * Publisher exception
 * @constructor
 *
 * @param message the error reason
 */
internal class PublisherException(message: String?) : Throwable(message)
