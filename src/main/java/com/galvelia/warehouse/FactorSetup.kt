/*
 * Holds a setup method name together with its QR code URI string.
 */
package com.galvelia.warehouse

internal class FactorSetup(val method: String, val qrUri: String)
