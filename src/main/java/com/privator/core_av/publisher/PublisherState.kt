package com.privator.core_av.publisher

/**
 * Publisher state enum
 */
enum class PublisherState {
    /**
     * Un published state
     */
    UN_PUBLISHED,

    /**
     * Publishing state
     */
    PUBLISHING,

    /**
     * Published state
     */
    PUBLISHED,

    /**
     * Unpublishing state
     */
    UN_PUBLISHING,

    /**
     * Disposed state
     */
    DISPOSED,

    /**
     * Failed state
     */
    FAILED
}
