/*
 * Exposes the adapter position, or null when the holder has none.
 */
package com.lanvino.common.uireusable.adapters

import androidx.recyclerview.widget.RecyclerView

val RecyclerView.ViewHolder.safeAdapterPosition get() = adapterPosition.takeIf { it != RecyclerView.NO_POSITION }
