package com.lanvino.common.uiframework.lists.iconized

/**
 * A row of an [IconizedListAdapter]: [id] tells the caller which entry it is, [name] is its text,
 * [iconResId] its icon and [description] an optional second line. [checkedIconResId], when not 0,
 * is shown at the end of the row (e.g. a check mark for something already bought).
 */
class IconizedListItem @JvmOverloads constructor(
    @JvmField val id: Any,
    @JvmField val name: String,
    @JvmField val iconResId: Int,
    @JvmField val description: CharSequence? = null,
    @JvmField val checkedIconResId: Int = 0
)
