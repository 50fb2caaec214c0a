/*
 * Shows the push-to-talk service connection state in an ImageView. onCreate must run before
 * onStart because it sets the lateinit view. It also makes a click show the view's content
 * description as a long toast. onStart subscribes to service status events and updates the icon
 * and description from each one.
 */
package com.lanvino.common.pushtotalk

import android.widget.ImageView
import android.widget.Toast
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class PttConnectionStatus(private val pttService: PttService) {

    private lateinit var imageView: ImageView

    fun onCreate(imageView: ImageView) {
        this.imageView = imageView
        imageView.onClick {
            Toast.makeText(imageView.context, imageView.contentDescription, Toast.LENGTH_LONG).show()
        }
    }

    fun onStart(startStopDisposables: CompositeDisposable) {
        // The 20 ms debounce keeps only the last status of a quick burst. The mapping then runs on
        // the computation scheduler.
        pttService.serviceStatusFlowable
            .debounce(20, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(Schedulers.computation())
            .map { statusToDrawableRes(it.serviceStatus) to getContentDescription(it) }
            .subscribeOnStart(startStopDisposables) {
                imageView.setImageResource(it.first)
                imageView.contentDescription = it.second
            }
    }

}
