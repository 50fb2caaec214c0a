package com.lanvino.common.controller.settings.branding

/**
 * How a video surface fits a picture of another shape; the ordinal is what the video renderer
 * takes. Stretch fills the surface and distorts, CenterInside shows the whole picture with bars,
 * CenterCrop fills the surface and cuts the overflow.
 */
enum class EVideoRenderingMode {
    Stretch,
    CenterInside,
    CenterCrop
}
