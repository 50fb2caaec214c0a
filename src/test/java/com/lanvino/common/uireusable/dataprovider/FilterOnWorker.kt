package com.lanvino.common.uireusable.dataprovider

import android.widget.Filter
import org.robolectric.annotation.Implements

/**
 * Takes the place of Robolectric's own Filter shadow, which filters on the calling thread: with this
 * one (it changes nothing) Filter runs performFiltering on its worker thread and publishes on the
 * main looper, as on a device, so the data providers' database reads stay off the main thread.
 */
@Implements(Filter::class)
class FilterOnWorker
