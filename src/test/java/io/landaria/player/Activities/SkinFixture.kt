package io.landaria.player.Activities

import io.landaria.player.Apis.models.getThemeFile
import java.io.File
import java.util.Properties

/**
 * A small dark skin package built with aapt (the tool the build links resources with), put where a
 * downloaded jblack theme goes. Its style Skin1 is the app's Theme.Base with isDarkTheme on; it is
 * a shared-library package, so its own resources get a package id apart from the app's.
 */
object SkinFixture {
    const val JBLACK = "io.landaria.player.skin.jblack"

    fun installJblackFile(): File {
        val props = Properties().apply {
            SkinFixture::class.java.classLoader.getResourceAsStream("com/android/tools/test_config.properties").use { load(it) }
        }
        val dir = File(System.getProperty("java.io.tmpdir"), "jblack-skin-" + System.nanoTime())
        File(dir, "res/values").mkdirs()
        File(dir, "AndroidManifest.xml").writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$JBLACK"/>""")
        File(dir, "res/values/skin.xml").writeText("""<resources>
            <style name="Skin1" parent="@io.landaria.player:style/Theme.Base">
                <item name="io.landaria.player:isDarkTheme">@*io.landaria.player:bool/base_on</item>
            </style>
        </resources>""")
        val framework = System.getenv("FRAMEWORK_RES") ?: "/usr/share/android-framework-res/framework-res.apk"
        val process = ProcessBuilder("aapt", "package", "-f", "--shared-lib", "-M", "AndroidManifest.xml", "-S", "res",
                "-I", framework, "-I", props.getProperty("android_resource_apk"), "-F", "skin.apk")
                .directory(dir).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { output }
        val themeFile = getThemeFile("jblack")
        File(dir, "skin.apk").copyTo(themeFile, true)
        dir.deleteRecursively()
        return themeFile
    }
}
