/*
 * Profile fields of a user, each nullable and writable.
 */
package com.privator.core_av

/**
 * A user of the core AV
 */
interface BaseUser {
    var userAlias: String?
    var firstName: String?
    var lastName: String?
    var email: String?
    var image: String?
}
