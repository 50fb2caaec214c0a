package com.lanvino.common.rx

/** The latest values of four streams, see [combineLatest]; destructure with (a, b, c, d). */
data class Tuple4<out T1, out T2, out T3, out T4>(
        val first: T1, val second: T2, val third: T3, val fourth: T4)

/** The latest values of five streams, see [combineLatest]. */
data class Tuple5<out T1, out T2, out T3, out T4, out T5>(
        val first: T1, val second: T2, val third: T3, val fourth: T4, val fifth: T5)

/** The latest values of six streams, see [combineLatest]. */
data class Tuple6<out T1, out T2, out T3, out T4, out T5, out T6>(
        val first: T1, val second: T2, val third: T3, val fourth: T4, val fifth: T5, val sixth: T6)
