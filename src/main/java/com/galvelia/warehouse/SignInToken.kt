/*
 * Checks that a sign-in token is twelve lowercase hex digits, a colon, then sixty-four lowercase
 * hex digits, and declares a shared lock object.
 */
package com.galvelia.warehouse

private val tokenFormat = Regex("[0-9a-f]{12}:[0-9a-f]{64}")

fun isSignInToken(token: String) = token.matches(tokenFormat)

/**
 * 12 + 1 + 64 = 77, the length of every string that tokenFormat accepts.
 */
private const val tokenLength = 77
internal const val ivSize = 12
internal const val authTagBits = 128
private const val sessionKeyAlias = "galvelia.wms.android.sign-in.v1"

internal val storageLock = Any()
