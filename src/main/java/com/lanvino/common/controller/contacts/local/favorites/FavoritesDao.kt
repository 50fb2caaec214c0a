package com.lanvino.common.controller.contacts.local.favorites

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import io.reactivex.Flowable

@Dao
interface FavoritesDao {
    /**
     * Rows with owner '' are shared by every owner.
     */
    @Query("SELECT * FROM favorites_room WHERE owner=(:owner) OR owner='' ORDER BY name COLLATE NOCASE ASC") // '' is to receive favorites added with old versions of the app with no owners assigned
    fun getAllFavoritesByOwnerAndEmptyOwner(owner: String): List<FavoriteDataItem>

    /**
     * When both an owner row and an empty-owner row exist for the contact, Room returns only the
     * first row.
     */
    @Query("SELECT * FROM favorites_room WHERE contactID = :contactID AND (owner=:owner OR owner='') COLLATE NOCASE")
    fun getFavoriteItemByCurrentOwner(contactID: Int, owner: String) : FavoriteDataItem?

    @get:Query("SELECT * FROM favorites_room")
    val all: List<FavoriteDataItem>

    @Query("SELECT * FROM favorites_room WHERE contactID = :contactID")
    fun getById(contactID: Int): FavoriteDataItem

    @Insert
    fun insert(item: FavoriteDataItem): Long

    @Insert
    fun insert(items: List<FavoriteDataItem>): List<Long>

    @Update
    fun update(item: FavoriteDataItem): Int

    /**
     * Returns the total number of rows changed across the list.
     */
    @Update
    fun update(item: List<FavoriteDataItem>): Int

    @Delete
    fun delete(item: FavoriteDataItem): Int

    @Delete
    fun delete(item: List<FavoriteDataItem>): Int

    @Query("SELECT * FROM favorites_room WHERE owner=(:owner) OR owner='' ORDER BY name COLLATE NOCASE ASC") // '' is to receive favorites added with old versions of the app with no owners assigned
    fun getAllFavoritesByOwnerAndEmptyOwnerFlowable(owner: String): Flowable<List<FavoriteDataItem>>
}
