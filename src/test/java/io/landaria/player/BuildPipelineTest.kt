package io.landaria.player

import io.landaria.player.Helpers.GenericFileProvider
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BuildPipelineTest {

    @Test
    fun sharedFileGetsContentUriFromTheAppsProvider() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("Landaria Player", context.getString(R.string.app_name))

        val file = File(context.filesDir, "song.mp3").apply { writeText("x") }
        val uri = FileProvider.getUriForFile(context, context.packageName + ".Helpers.GenericFileProvider.all", file)

        assertEquals("content", uri.scheme)
        assertEquals("io.landaria.player.Helpers.GenericFileProvider.all", uri.authority)
        assertEquals(GenericFileProvider::class.java.name,
                context.packageManager.resolveContentProvider(uri.authority!!, 0)!!.name)
    }
}
