/*
 * RxJava Function that wraps each PackedColor in a new QueryFilter, for use with operators such as
 * map on a stream of colors.
 */
package com.lanvino.common.modules

import com.lanvino.common.ui.PackedColor
import com.lanvino.common.uireusable.dataprovider.QueryFilter

import io.reactivex.functions.Function

internal object QueryFilterMapper : Function<PackedColor, QueryFilter> {

    override fun apply(t: PackedColor): QueryFilter {
        return QueryFilter(t)
    }
}
