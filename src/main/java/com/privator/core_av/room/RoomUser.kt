package com.privator.core_av.room

import com.privator.core_av.BaseUser

/**
 * The default implementation of a room user.
 *
 * @property userAlias [String]? @default(null)
 * @property firstName [String]? @default(null)
 * @property lastName [String]? @default(null)
 * @property email [String]? @default(null)
 * @property image [String]? @default(null)
 */
data class RoomUser(override var userAlias: String? = null,
                    override var firstName: String? = null,
                    override var lastName: String? = null,
                    override var email: String? = null,
                    override var image: String? = null) : BaseUser
