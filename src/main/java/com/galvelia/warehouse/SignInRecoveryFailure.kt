/*
 * An IOException subclass for a failed sign-in recovery, carrying a message and an optional
 * underlying cause.
 */
package com.galvelia.warehouse

import java.io.IOException

class SignInRecoveryFailure(message: String, cause: Throwable? = null) : IOException(message, cause)
