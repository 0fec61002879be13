package com.nornevik.purchases

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [PurchasesState::class], version = 1, exportSchema = false)
abstract class PurchasesDatabase: RoomDatabase() {
    abstract fun purchasesDao(): PurchasesDao

    companion object {
        // For Singleton instantiation
        @Volatile
        private var INSTANCE: PurchasesDatabase? = null

        fun getInstance(context: Context): PurchasesDatabase {
            // Room opens the asset copy only when no database file exists yet. The asset's schema
            // must match PurchasesState at version 1. The check is made again inside the lock, so
            // only one instance is ever built.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context,
                    PurchasesDatabase::class.java,
                    "purchases"
                ).createFromAsset("database/initialpurchasesstate.db").build().also { INSTANCE = it }
            }
        }
    }
}
