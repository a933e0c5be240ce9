/*
 * Keys of the extras bundle that sync requests carry, as the tests read them.
 */
package com.galvotor.syncadapters

object BaseSyncAdapter {
    const val CONFERENCE_ID_KEY = "conference_id"
    const val MANUAL_SYNC_KEY = "manual_sync"
    const val SYNC_TYPE_KEY = "sync_type"
}
