/*
 * Holds module sections plus a flag that marks the listing as incomplete.
 */
package com.galvelia.warehouse

data class NativeModuleDirectory(val sections: List<WmsModuleSection>, val incomplete: Boolean)
