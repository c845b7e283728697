package com.privator.core_av.publisher

/**
 * A local publisher
 */
interface Publisher
