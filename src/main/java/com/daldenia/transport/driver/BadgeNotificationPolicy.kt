/*
 * Decides which notification channels get their badges cleared, and recognizes Honor devices by
 * manufacturer or brand.
 */
package com.daldenia.transport.driver

object BadgeNotificationPolicy {
    const val WAYBILL_CHANNEL_ID = "fucwl_channel_id"

    fun shouldClear(channelId: String?): Boolean {
        // A null or any other channel id returns true, so only the waybill channel is kept.
        return channelId != WAYBILL_CHANNEL_ID
    }

    fun isHonorDevice(manufacturer: String?, brand: String?): Boolean {
        return manufacturer.equals("HONOR", ignoreCase = true) ||
            brand.equals("HONOR", ignoreCase = true)
    }
}
