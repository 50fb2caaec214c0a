@file:JvmName("SafeAdapterPosition")

package com.lanvino.common.uireusable.adapters

import androidx.recyclerview.widget.RecyclerView

/**
 * The holder's adapter position, or null while it has none (removed, or not laid out yet), so that
 * a click handler can use ?.let and never index a list with NO_POSITION.
 */
fun getSafeAdapterPosition(holder: RecyclerView.ViewHolder): Int? = holder.safeAdapterPosition

/** The same as [getSafeAdapterPosition], called on the holder. */
@JvmName("getSafeAdapterPositionOf")
fun RecyclerView.ViewHolder.getSafeAdapterPosition(): Int? = safeAdapterPosition
