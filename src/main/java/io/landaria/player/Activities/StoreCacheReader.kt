/*
 * Reads the JSON saved under store_data_cache and converts it to StoreData with Moshi. If parsing
 * yields null, it throws a NullPointerException instead of returning null.
 */
package io.landaria.player.Activities

import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.writeReadFile
import io.landaria.player.Apis.models.StoreData
import java.util.concurrent.Callable

object StoreCacheReader : Callable<StoreData> {
    override fun call(): StoreData {
        return LandariaApi.moshi.adapter(StoreData::class.java).fromJson(writeReadFile.getValue("store_data_cache"))
                ?: throw NullPointerException("cache is null")
    }
}
