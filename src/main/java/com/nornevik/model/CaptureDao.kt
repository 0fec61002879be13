/*
 * Declares Room queries for the captures table. Reads return LiveData lists that re-emit when the
 * table changes, and writes are suspend calls.
 */
package com.nornevik.model

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface CaptureDao {
    @Query("SELECT * FROM captures ORDER BY unixTimestamp DESC")
    fun getAll(): LiveData<List<Capture>>

    /**
     * Sorted newest-first by localID, unlike getAll's unixTimestamp order. Rows with a null
     * userEmail never match.
     */
    @Query("SELECT * FROM captures WHERE userEmail = :userEmail ORDER BY localID DESC")
    fun getAllForUser(userEmail: String) : LiveData<List<Capture>>

    /**
     * REPLACE overwrites any row with the same localID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insert(capture: Capture)

    @Delete suspend fun delete(capture: Capture)

    @Update suspend fun update(capture: Capture)
}
