/*
 * Lazily builds one Room database on the first getInstance call and returns that same instance
 * afterwards.
 */
package com.nornevik.model

import android.content.Context

import androidx.room.Room

object CaptureDatabaseProvider {

    private lateinit var instance: CaptureDatabase

    private const val DB_NAME = "captures"

    fun getInstance(context: Context): CaptureDatabase {
        if (!::instance.isInitialized) {
            // Uses the application context. Destructive migration wipes stored captures when the
            // schema version changes.
            instance = Room.databaseBuilder(
                context.applicationContext,
                CaptureDatabase::class.java,
                DB_NAME
            ).fallbackToDestructiveMigration().build()
        }
        return instance
    }
}
