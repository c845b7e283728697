/*
 * A property delegate that, unlike lazy, can be overwritten through setValue.
 */
package com.privator.android_common

import kotlin.reflect.KProperty

/**
 * A delegate that creates its value on first read and keeps it until it is set again
 */
class Cached<T>(internal val initializer: () -> T) {
    internal var value: T? = null
}

fun <T> cached(initializer: () -> T) = Cached(initializer)

/**
 * A null result reads the same as no value, so the initializer runs again on every read until it
 * returns non-null.
 */
operator fun <T> Cached<T>.getValue(thisRef: Any?, property: KProperty<*>): T = value ?: initializer().also { value = it }

operator fun <T> Cached<T>.setValue(thisRef: Any?, property: KProperty<*>, value: T) {
    this.value = value
}
