/*
 * An IOException that also carries an integer status and an optional code string.
 */
package com.galvelia.warehouse

import java.io.IOException

class ApiFailure(val status: Int, message: String, val code: String = "") : IOException(message)
