/*
 * Bundles a progress record, which may be null, with a list of project objects.
 */
package com.galvelia.warehouse

import org.json.JSONObject

internal data class ProgressFormData(val record: JSONObject?, val projects: List<JSONObject>)
