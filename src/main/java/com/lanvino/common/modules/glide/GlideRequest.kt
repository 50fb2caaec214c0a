package com.lanvino.common.modules.glide

import com.bumptech.glide.RequestBuilder

/**
 * A Glide request of the app, typed by what it loads into. Glide's annotation processor would
 * generate this class; here it is written by hand as a plain RequestBuilder, so every Glide option
 * works on it unchanged.
 */
class GlideRequest<TranscodeType> internal constructor(
        transcodeClass: Class<TranscodeType>,
        other: RequestBuilder<*>) : RequestBuilder<TranscodeType>(transcodeClass, other)
