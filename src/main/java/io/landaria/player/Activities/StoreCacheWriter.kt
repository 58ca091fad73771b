/*
 * Used as a mapping step. It saves the response's StoreData as JSON under store_data_cache, the
 * key the cache readers load, then passes the same object on unchanged.
 */
package io.landaria.player.Activities

import io.landaria.player.Apis.LandariaApi
import io.landaria.player.Apis.writeReadFile
import io.landaria.player.Apis.models.ResponseWrapper
import io.landaria.player.Apis.models.StoreData
import io.reactivex.functions.Function

object StoreCacheWriter : Function<ResponseWrapper<StoreData>, StoreData> {
    override fun apply(it: ResponseWrapper<StoreData>): StoreData {
        writeReadFile.putValue("store_data_cache", LandariaApi.moshi.adapter(StoreData::class.java).toJson(it.response))
        return it.response
    }
}
