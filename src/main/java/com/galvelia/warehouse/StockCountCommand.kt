/*
 * A private enum of three stock-count commands, usable only within this file.
 */
package com.galvelia.warehouse

private enum class StockCountCommand { ARCHIVE, SNAPSHOT, CLEAR_ATTACHMENTS }
