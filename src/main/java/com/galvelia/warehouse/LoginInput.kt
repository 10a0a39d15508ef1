/*
 * Holds the site address, plus an account and password that default to empty.
 */
package com.galvelia.warehouse

data class LoginInput(val site: String, val account: String = "", val password: String = "")
