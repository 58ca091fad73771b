/*
 * Models a VK user or group as a track-list entry and builds lists of them from JSON responses.
 * Friend and group lists arrive as arrays of positional arrays, while search results are objects
 * read by key; all four paths end in the constructor. Group rows are flagged with isGroup, which
 * is what makes getPosition pick the group placeholder. The BaseTrackInfo overrides map the
 * profile onto track-shaped accessors: the name serves as title, the description as path, and the
 * avatar URL is what observeTitle emits.
 */
package io.landaria.player.vk.api.model

import com.squareup.moshi.Json
import io.reactivex.Observable
import io.landaria.player.Datas.BaseTrackInfo
import io.landaria.player.Datas.states.AbsState
import io.landaria.player.R
import io.landaria.player.Utils.ResourceUtils
import io.landaria.player.Utils.decodeHtml
import io.landaria.player.vk.api.parseList
import io.landaria.player.vk.api.parseListWithIndex
import io.landaria.player.vk.plugin.VkState
import java.io.Serializable
import org.json.JSONObject

class Profile(
        @field:Json(name = "photo100")
        val avatarUrl: String? = null,
        @field:Json(name = "description")
        val description: String? = null,
        @field:Json(name = "is_group")
        private val isGroup: Boolean = false,

        @field:Json(name = "id")
        val id: Long,
        @field:Json(name = "name")
        val name: String? = null,
        @field:Json(name = "link")
        private val profileLink: String? = null,
        @field:Json(name = "sex")
        private val sexFlag: Int = 0,
        private var isCanSendRepost: Boolean = false) : BaseTrackInfo(), Serializable {

    /**
     * Derived from the stored sex flag on every read, so it always follows the serialized value.
     */
    val sex: Sex
        get() = Sex.fromInt(sexFlag)

    fun canSendRepost(): Boolean {
        return isCanSendRepost
    }

    override fun isPlaying(): Boolean = false

    override fun setState(state: AbsState<*>) {
        // Throws ClassCastException for any state that is not a VkState; only the name and id are
        // copied into it.
        state as VkState
        state.title = name
        state.id = id
    }

    override fun observeTitle(): Observable<String> {
        // Emits the avatar URL once, or an empty string when the profile has none.
        return Observable.just(avatarUrl ?: "")
    }

    override fun toString(): String {
        return "$name - ${sex.name}"
    }

    override fun getTitle(): String? = name

    /**
     * The search list resolves this as a theme attribute for the row's placeholder.
     */
    override fun getPosition(): Int {
        return if (isGroup) {
            R.attr.group_placeholder
        } else {
            R.attr.friend_placeholder
        }
    }

    override fun getPath(): String? = description


    companion object : ProfileParser {

        private const val serialVersionUID = 1L

        fun parseListFriends(response: String): ArrayList<Profile> {
            return JSONObject(response).getJSONObject("response").run {
                // Each entry of "all" is itself an array read by position: 0 is the id, 1 the
                // avatar, 2 the link and 5 the name, with HTML entities decoded.
                getJSONArray("all").parseListWithIndex {
                    getJSONArray(it).run {
                        Profile(
                                id = getLong(0),
                                avatarUrl = getString(1),
                                name = getString(5).decodeHtml(),
                                profileLink = getString(2)
                        )
                    }
                }
            }
        }

        fun parseListGroups(response: String): ArrayList<Profile> {
            return JSONObject(response).getJSONObject("response").run {
                getJSONArray("all").parseListWithIndex {
                    // Group rows are positional too: the id at 2 is negated, so 123 becomes -123.
                    // Element 1 equal to 1 enables reposting, 0 is the name, 3 the link, 4 the
                    // avatar and 8 the description.
                    getJSONArray(it).run {
                        Profile(
                                id = (-getLong(2)),
                                avatarUrl = getString(4),
                                name = getString(0).decodeHtml(),
                                isCanSendRepost = getInt(1) == 1,
                                description = getString(8).decodeHtml(),
                                profileLink = getString(3),
                                isGroup = true
                        )
                    }
                }
            }
        }

        override fun parseOneGroupSearch(it: JSONObject): Profile {
            // The description is a localized label plus the subscriber count, which optLong turns
            // into 0 when absent; 1500 subscribers gives "<label>: 1500".
            return Profile(
                    avatarUrl = it.getString("photo"),
                    description = ResourceUtils.getStringById(R.string.members_count_older) + ": " +
                            it.optLong("subscribers").toString(),
                    id = it.getLong("id"),
                    name = it.getString("name").decodeHtml(),
                    profileLink = it.getString("href"),
                    isGroup = true
            )
        }


        override fun parseOneUserSearch(it: JSONObject): Profile {
            // A missing city yields an empty description, since optString falls back to an empty
            // string.
            return Profile(
                    avatarUrl = it.getString("photo"),
                    description = it.optString("city").toString(),
                    id = it.getLong("id"),
                    name = it.getString("name").decodeHtml(),
                    profileLink = it.getString("href")
            )
        }

        fun parseListGroupsSearch(response: String): ArrayList<Profile> {
            return JSONObject(response).getJSONObject("response").run {
                // Search results are keyed objects under "items", each handed to the companion's
                // own single-item parser.
                getJSONArray("items").parseList(this@Companion::parseOneGroupSearch)
            }
        }

        fun parseListUsersSearch(response: String): ArrayList<Profile> {
            return JSONObject(response).getJSONObject("response").run {
                getJSONArray("items").parseList(this@Companion::parseOneUserSearch)
            }
        }
    }
}
