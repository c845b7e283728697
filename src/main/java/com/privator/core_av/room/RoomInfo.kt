package com.privator.core_av.room

/**
 * The room to publish in
 */
interface RoomInfo
