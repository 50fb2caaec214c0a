/*
 * Function value that calls destroy on the VideoController passed to it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.video.VideoController

object VideoControllerDestroyer : (VideoController) -> Unit {
    override fun invoke(videoController: VideoController) {
        videoController.destroy();
    }
}
