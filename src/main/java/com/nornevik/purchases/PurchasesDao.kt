/*
 * Room queries on the purchases table, whose rows hold an integer value under a text key.
 */
package com.nornevik.purchases

import androidx.room.Dao
import androidx.room.Query

import kotlinx.coroutines.flow.Flow

@Dao
interface PurchasesDao {
    @Query("SELECT value FROM purchases where req = :key")
    fun get(key: String): Flow<Int>

    /**
     * Returns the number of rows changed, 0 when no row has that key.
     */
    @Query("UPDATE purchases SET value = value + 1 WHERE req = :key")
    fun increment(key: String): Int

    @Query("INSERT OR REPLACE INTO purchases(req,value) VALUES (:key, :value)")
    fun put(key: String, value: Int)
}
