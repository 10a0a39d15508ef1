/*
 * An IOException subtype that carries only a message and adds no fields of its own.
 */
package com.galvelia.warehouse

import java.io.IOException

class ApiPayloadFailure(message: String) : IOException(message)
