/*
 * Immutable holder for a user id and password, client id and secret, and a url, with data-class
 * equality and copy.
 */
package com.talrero.authenticator

data class Credentials(val userId: String,
                       val password: String,
                       val clientId: String,
                       val clientSecret: String,
                       val url: String)
