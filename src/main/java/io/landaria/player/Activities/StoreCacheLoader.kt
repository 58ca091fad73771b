/*
 * Parses the store data cached under store_data_cache with Moshi. A null parse result is raised as
 * a NullPointerException, so callers get an error instead of null.
 */
package io.landaria.player.Activities

import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.writeReadFile
import io.landaria.player.Apis.models.StoreData
import java.util.concurrent.Callable

object StoreCacheLoader : Callable<StoreData> {
    override fun call(): StoreData {
        return LandariaApi.moshi.adapter(StoreData::class.java).fromJson(writeReadFile.getValue("store_data_cache"))
                ?: throw NullPointerException("cache is null")
    }
}
