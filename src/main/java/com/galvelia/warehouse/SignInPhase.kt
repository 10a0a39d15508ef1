package com.galvelia.warehouse

/**
 * The phases of the app's sign-in, from restoring a saved sign-in to signed in.
 */
internal enum class SignInPhase { Restoring, RestoreFailed, SignedOut, SignedIn }
