/*
 * Room database over the captures table at schema version 3, exposing its DAO.
 */
package com.nornevik.model

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = arrayOf(Capture::class), version = 3, exportSchema = false)
abstract class CaptureDatabase : RoomDatabase() {
    abstract fun captureDao(): CaptureDao
}
