/*
 * Describes the two master-data kinds and derives their page paths, JSON keys and form inputs from
 * each entry's directory and entity strings. Screens can build links and forms from any entry
 * without knowing which kind it is.
 */
package com.galvelia.warehouse

import androidx.compose.ui.text.input.KeyboardType
import org.json.JSONObject

/** Master-data catalogues with their web page paths and form fields. */
internal enum class MasterCatalog(
    val directory: String,
    val label: String,
    val entity: String
) {
    Product(directory = "products", label = "物料", entity = "product"),
    Warehouse(directory = "warehouses", label = "仓库", entity = "warehouse");

    /**
     * For Warehouse, codeKey is warehouse_code and nameKey is warehouse_name.
     */
    val codeKey: String get() = "${entity}_code"
    val nameKey: String get() = "${entity}_name"
    val createPage: String get() = "$directory/$directory.php"

    /**
     * For Product, detailPage("7") gives products/products_view.php?id=7.
     */
    fun detailPage(id: String): String =
        "$directory/${directory}_view.php?id=$id"

    fun editPage(id: String): String =
        "$directory/${directory}_edit.php?id=$id"

    /**
     * Products are always editable; warehouses only when masterFlag reports is_owner for the row.
     */
    fun mayEdit(row: JSONObject): Boolean =
        this == Product || masterFlag(row, "is_owner")

    /**
     * Code and name come first and are required; the rest depend on the kind.
     */
    fun fields(): List<MasterInput> {
        val shared = listOf(
            MasterInput(codeKey, "${label}编码", required = true),
            MasterInput(nameKey, if (this == Product) "物料描述" else "仓库名称", required = true)
        )
        return shared + if (this == Product) {
            listOf(
                MasterInput("product_price", "单价", keyboardType = KeyboardType.Decimal),
                MasterInput("profit_margin", "利润率", keyboardType = KeyboardType.Decimal)
            )
        } else {
            listOf(
                MasterInput("warehouse_address", "地址"),
                MasterInput("warehouse_manager", "负责人"),
                MasterInput("contact_phone", "联系电话", keyboardType = KeyboardType.Phone),
                MasterInput("email", "电子邮箱", keyboardType = KeyboardType.Email)
            )
        }
    }
}
