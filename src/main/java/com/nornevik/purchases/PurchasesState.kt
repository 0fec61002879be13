/*
 * Room entity for the purchases table: a text key in column "req", and a nullable integer value.
 */
package com.nornevik.purchases

import androidx.annotation.NonNull
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "purchases")
class PurchasesState (key: String, value: Int?) {
    @PrimaryKey
    @NonNull
    @ColumnInfo(name = "req")
    var key: String

    @ColumnInfo(name = "value")
    var value: Int?

    init {
        this.key = key
        this.value = value
    }
}
