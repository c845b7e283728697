package com.privator.core_av.subscriber

/**
 * A local subscriber
 */
interface Subscriber
