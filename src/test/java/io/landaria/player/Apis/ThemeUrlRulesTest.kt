/*
 * Checks extractThemeUrl, which picks a theme's url_21 from a JSON of builds listed per theme id,
 * each with the minimum player version fromVersion and a build-number; a too-old player gets
 * UpdateRequiredException.
 */
package io.landaria.player.Apis

import io.landaria.player.Apis.models.UpdateRequiredException
import io.landaria.player.Apis.models.getThemeBuildVersionFromName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How a theme's download address is picked from the server's list of builds. */
@RunWith(RobolectricTestRunner::class)
class ThemeUrlRulesTest {

    /**
     * The URL carries from and number, so a build's number can be read back from its name.
     */
    private fun build(from: Int, number: Int) =
            """{"fromVersion": $from, "build-number": $number, "url_21": "http://h/t/x-$from-b$number.landaria", "url_19": "old"}"""

    private val json = """{"response": {"material": [${build(0, 36)}, ${build(5, 40)}, ${build(10, 50)}],
        "neon": [${build(3, 7)}]}}"""

    @Test
    fun newestBuildThePlayerCanRunIsPickedOrAnUpdateIsAskedFor() {
        // Case is ignored in the id; at version 7 the newest build whose fromVersion is at most 7
        // is fromVersion 5, build 40.
        assertEquals("http://h/t/x-5-b40.landaria", json.extractThemeUrl("Material", 7))
        assertEquals(50, json.extractThemeUrl("material", 10).getThemeBuildVersionFromName())
        // Neon's only build needs version 3 and the player has 2.
        assertThrows(UpdateRequiredException::class.java) { json.extractThemeUrl("neon", 2) }
        // build 36 of material is below its minimum (37): no update
        assertThrows(Exception::class.java) { json.extractThemeUrl("material", 4) }
    }
}
