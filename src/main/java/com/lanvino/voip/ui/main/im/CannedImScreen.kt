/*
 * Lets the user pick a canned message and closes with that message as the result. onCreate takes
 * the presenter's list, builds a CannedImAdapter whose clicks go to onItemClicked, and shows it in
 * a vertical RecyclerView. A tap then dismisses the screen with a Result wrapping the text.
 */
package com.lanvino.voip.ui.main.im

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.lists.recycler.RecyclerToolkit
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.canned_im_selector)
class CannedImScreen : AbstractScreen<CannedImPresenter>() {
    @InjectView(R.id.canned_im_recyclerview)
    private lateinit var mList: RecyclerView
    private lateinit var mAdapter: CannedImAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val cannedImList = presenter.cannedImList
        // blockingFirst waits on the current thread until the flowable emits its first ripple
        // setter.
        mAdapter = CannedImAdapter(cannedImList, this::onItemClicked, recyclerToolkit.setRippleOnTouchBoundedFlowable.blockingFirst())
        mList.layoutManager = LinearLayoutManager(activity)
        mList.adapter = mAdapter
    }

    private fun onItemClicked(text: String) {
        dismissWithObjectResult(Result(text))
    }

    override fun getTitle(): String = getString(R.string.tCannedIMTitle)

    override fun getPresenterClass(): Class<out CannedImPresenter> = CannedImPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {}

    /**
     * Object result returned on dismissal, where messageText is the tapped string exactly as
     * shown.
     */
    class Result(val messageText: String)

    private val recyclerToolkit: RecyclerToolkit
        get() = BriaGraph.recyclerToolkit
}
