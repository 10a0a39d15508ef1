/*
 * Covers products, warehouses, bindings, members and projects. Each test signs in, opens an entry
 * under 功能 and works its forms, on a backend reset before every test. Results are read back
 * through site with masterRows and masterText, or from files the screen saves, such as the product
 * CSV. Image checks compare the stored bytes with the upload. An 8×8 red PNG made with Android's
 * Bitmap is the attachment for products and progress records.
 */
package com.galvelia.warehouse

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Master data: products, warehouses, bindings, members and projects from 功能. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class MasterDataTest {
    @Before
    fun startBackend() = Backend.fresh()

    private fun open(entry: String): Screen =
        Screen.signIn().click("功能").click(entry)

    /**
     * Encoded once per test instance; the same bytes are compared after upload, so the server must
     * store them unchanged.
     */
    private val png: ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    @Test
    fun productListSearchesSortsAndExports() {
        // Five seeded products, three of which start with MAT-00.
        val screen = open("产品列表").waitFor("5 条记录")
        // Sorting switches from code to name before the export, so the CSV rows come out in name
        // order.
        screen.type("搜索物料编码或名称", "MAT-00").waitFor("3 条记录").click("排序 · 编码").click("名称").click("导出").click("CSV 文件")
        val file = File("target/master/products.csv")
        // saveTo writes the exported document under target so its text can be read back.
        screen.saveTo(file)
        // The expected descriptions are the filtered products sorted by name.
        val names = site { masterRows(nativeGet("products/data.php")) }.filter { masterText(it, "product_code").startsWith("MAT-00") }
            .map { masterText(it, "product_name") }.sorted()
        // Strips the UTF-8 byte order mark and splits on CRLF, the line ending the export uses.
        val lines = file.readText().removePrefix("\ufeff").trim().split("\r\n")
        assertEquals("\"物料编码\",\"物料描述\",\"单价\",\"利润率\",\"创建时间\",\"更新时间\"", lines[0])
        // Splitting a row on quote-comma-quote leaves the description as element 1, without its
        // quotes.
        assertEquals(names, lines.drop(1).map { it.split("\",\"")[1] })
    }

    @Test
    fun productIsCreatedAndEditedWithAnImage() {
        // Submitting the empty form shows the required-code message first.
        val screen = open("产品添加").click("创建物料").waitFor("请填写物料编码")
        screen.type("物料编码", "MAT-900").type("物料描述", "测试物料").type("单价", "12.5")
            .click("选择物料图片").pick("p.png" to png).waitFor("选中的物料图片").click("创建物料").waitFor("条记录")
        // After saving, the detail page, marked by 更新时间, shows the new description.
        screen.click("MAT-900").waitFor("物料图片").click("编辑").type("物料描述", "改名物料").click("保存修改").waitFor("更新时间").waitFor("改名物料")
        val id = masterText(site { masterRows(nativeGet("products/data.php")) }.first { masterText(it, "product_code") == "MAT-900" }, "id")
        // The image fetched back must equal the upload byte for byte.
        assertArrayEquals(png, site { nativeBytes("products/native_product_image.php", mapOf("id" to id)) })
    }

    @Test
    fun productDeleteIsRefusedWhileStockRemains() {
        // MAT-001 still holds stock, so deleting it is refused with a message.
        val screen = open("产品列表").waitFor("MAT-001").click("MAT-001").click("删除").click("确认删除").waitFor("仍有库存，不能删除")
        // Creates a product without stock straight through the API, bypassing the form.
        site { nativeForm("products/save_product.php", mapOf("product_code" to "MAT-901", "product_name" to "无库存物料")) }
        // Deleting this one succeeds, and the search then finds no match.
        screen.click("返回").type("搜索物料编码或名称", "MAT-901").click("无库存物料").click("删除").click("确认删除")
            .waitFor("没有匹配的物料")
    }

    @Test
    fun warehouseIsCreatedEditedAndDeleted() {
        val screen = open("仓库添加").type("仓库编码", "WH-T01").type("仓库名称", "测试仓").type("负责人", "张三").click("创建仓库")
        // Opens the new warehouse by its code, then checks that the renamed value shows on the
        // detail page.
        screen.waitFor("条记录").click("WH-T01").waitFor("张三").click("编辑").type("仓库名称", "改名仓").click("保存修改").waitFor("更新时间").waitFor("改名仓")
        screen.click("删除").click("确认删除").waitFor("条记录")
        // After deletion, the list no longer contains the code.
        assertFalse(screen.has("WH-T01"))
    }

    @Test
    fun onlyTheCreatorMayEditAWarehouse() {
        // The admin gets only a view notice for WH-C01, and no 编辑 button appears.
        val screen = open("仓库列表").click("WH-C01").waitFor("当前账号对此仓库拥有查看权限")
        assertFalse(screen.has("编辑"))
    }

    @Test
    fun bindingsAndMembersAreStored() {
        // WH-A01 starts with three products bound; tapping one deselects it.
        val screen = open("仓库列表").click("WH-A01").click("物料仓库绑定").waitFor("已选 3 个物料")
        // Unbinding a product that still holds stock asks for confirmation, and 仍然保存 saves anyway.
        screen.click("工业级温度传感器").click("保存").waitFor("仍有库存").click("仍然保存").waitFor("已选 2 个物料")
        // Selecting 系统管理员 adds a second member to the one already bound.
        screen.click("返回").click("仓库成员").waitFor("已选 1 个成员").click("系统管理员").click("保存").waitFor("已选 2 个成员")
    }

    @Test
    fun taskIsRegisteredAndEdited() {
        // A progress of 150 is out of range and must be refused before 10 registers the task.
        val screen = open("项目登记 / 进度").type("项目名称", "新仓规划").type("任务名称", "货架选型").type("进度", "150")
        screen.click("登记任务").waitFor("进度须为 0 到 100 的整数").type("进度", "10").click("登记任务").waitFor("项目列表").waitFor("货架选型")
        screen.click("货架选型").waitFor("进行中（剩余").click("编辑任务").type("任务名称", "货架招标").click("保存修改").waitFor("阶段").waitFor("货架招标")
    }

    @Test
    fun progressRecordsKeepAttachments() {
        // The seeded project 库位条码张贴 gets a 60% progress record with a note.
        val screen = open("项目列表").click("库位条码张贴").click("登记进度").type("进度", "60").type("进度说明", "B 区完成")
        // The picked PNG shows as a new attachment, and the saved record reports one attachment.
        screen.click("添加图片附件").pick("b.png" to png).waitFor("新附件").click("保存进度").waitFor("1 个附件")
        // Removing the only attachment in edit mode and saving leaves the record without one.
        screen.click("进度 60%").waitFor("附件 1").click("编辑").click("移除附件 1").click("保存进度").waitFor("登记人")
        assertFalse(screen.has("附件 1"))
        // Deleting returns to the record list, where the 60% entry is gone.
        screen.click("删除").click("确认删除").waitFor("进度记录")
        assertFalse(screen.has("进度 60%"))
    }
}
