package com.galvelia.warehouse

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app the way a device would, with the stand-ins in place of the key store and the WMS
 * site; prints the texts on screen and saves target/screenshots/start.png. Its name is outside
 * surefire's default includes, so it runs only on request: mvn -B test -Dtest=WarehouseLauncher
 * With -Dwms.signIn=account:password it types those on the sign-in screen, as a person would.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class WarehouseLauncher {
    @Test
    fun start() {
        com.galvelia.keystore.AndroidKeyStoreProvider.install()
        // The site must outlive Robolectric's sandbox, so it is loaded by the system class loader.
        ClassLoader.getSystemClassLoader().loadClass("com.galvelia.wms.WmsServer").getMethod("start").invoke(null)
        val screen = Screen.launch().apply { settle(20) }
        System.getProperty("wms.signIn")?.split(':', limit = 2)?.let { (account, password) ->
            screen.type("站点地址", Backend.SITE).type("账号或邮箱", account).type("密码", password).click("登录").settle(40)
        }
        screen.texts().forEach(::println)
        println("截图：${screen.screenshot("start").absolutePath}")
    }
}
