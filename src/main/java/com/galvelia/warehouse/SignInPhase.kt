package com.galvelia.warehouse

/**
 * File-private, so only code in this file can use these phases.
 */
private enum class SignInPhase { Restoring, RestoreFailed, SignedOut, SignedIn }
