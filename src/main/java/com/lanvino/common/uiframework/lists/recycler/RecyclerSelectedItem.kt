/*
 * Pairs a string identifier with an index that may be absent.
 */
package com.lanvino.common.uiframework.lists.recycler

import com.lanvino.common.util.Optional

data class RecyclerSelectedItem(
	val identifier: String,
	val index: Optional<Int>
)
