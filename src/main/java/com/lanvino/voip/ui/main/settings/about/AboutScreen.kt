/*
 * Runs the About screen, which shows the presenter's AboutText list, auto-scrolls slowly to the
 * last entry after resume, and opens an item's link when it is tapped. onCreate sets up a
 * slow-scrolling layout manager. onStart subscribes to the presenter, colours the logos and builds
 * a fresh adapter. onResume posts the scroll runnable and onPause cancels it. A fixed pattern of
 * short and long presses, counted in onClick and onLongClick, turns on developer mode through
 * ClientConfig. The share menu item opens an email composer.
 */
package com.lanvino.voip.ui.main.settings.about

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.LongClickable
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorLogo
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.datatypes.AboutText
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.Log
import com.lanvino.voip.R

@Layout(R.layout.about_screen_layout)
@Menu(R.menu.share_menu)
class AboutScreen : AbstractScreen<AboutScreenPresenter>() {

    companion object {
        private const val TAG = "AboutScreen"

        // recycler view scroll
        private const val SLOW_SCROLL_SPEED = 3000f
        /**
         * Delay handed to post() for mScroller in onResume.
         */
        private const val AUTO_SCROLL_DELAY = 200

        // developer mode switch on
        private const val DEV_CLICK_COUNT = 6
        /**
         * The entry at index mDevModeClickCounter is the gesture expected next: three short taps,
         * then three long presses. A gesture of the wrong kind is ignored and does not reset the
         * count.
         */
        private val DEV_CLICK_SEQUENCE = arrayOf(
            DevModeClickType.SHORT,
            DevModeClickType.SHORT,
            DevModeClickType.SHORT,
            DevModeClickType.LONG,
            DevModeClickType.LONG,
            DevModeClickType.LONG)

        /**
         * Read from the bundle in onCreate; true hides the toolbar. A missing bundle or key leaves
         * the toolbar visible.
         */
        const val HIDE_TOOLBAR_KEY = "hideToolbar"
    }

    private enum class DevModeClickType {
        SHORT,
        LONG
    }

    /**
     * onClick and onLongClick below count gestures without checking which view received them.
     */
    @SuppressLint("StaticFieldLeak")
    @Clickable
    @LongClickable
    @InjectView(R.id.about_screen_company_logo)
    @ColorLogo(ESetting.ColorAboutText)
    private lateinit var mLogoImage: ImageView

    @InjectView(R.id.about_screen_recycler)
    private lateinit var mRecyclerView: RecyclerView

    @InjectView(R.id.about_screen_co_brand_logo)
    private lateinit var mCobrandLogo: ImageView

    private lateinit var  mLayoutManager: ScrollLinearLayoutManager

    private lateinit var mAdapter: AboutListAdapter

    /**
     * Set true once and never reset here, so the auto-scroll runs at most once per screen
     * instance, even across pause and resume.
     */
    private var mAutoScrollStarted = false
    private val mScroller = Runnable {
        if (!mAutoScrollStarted) {
            // Targets the last index of the presenter's data, e.g. 12 entries scroll to position
            // 11.
            mLayoutManager.smoothScrollToPosition(mRecyclerView, null, presenter.getData().size - 1)
            mAutoScrollStarted = true
        }
    }

    private var mDevModeClickCounter = 0

    override fun getPresenterClass() = AboutScreenPresenter::class.java

    override fun getTitle() = getString(R.string.tAbout)

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        if (bundle?.getBoolean(HIDE_TOOLBAR_KEY) == true) {
            toolbar!!.visibility = View.GONE
        }

        mRecyclerView.setHasFixedSize(true)
        mLayoutManager = ScrollLinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        mRecyclerView.layoutManager = mLayoutManager
        // Speed is applied after the manager is attached, and it governs the
        // smoothScrollToPosition in mScroller.
        mLayoutManager.setSpeed(SLOW_SCROLL_SPEED)
    }

    override fun onStart(bundle: Bundle?) {
        super.onStart(bundle)

        presenter.subscribe(this)

        val textColor = Coloring.decodeColor(presenter.aboutTextColor)
        mLogoImage.setImageResource(R.drawable.company_logo)
        if(presenter.isUseRawLogoImages) {
            mLogoImage.setColorFilter(textColor)
        }

        // A new adapter is built on every start with the freshly decoded colour, so colour changes
        // made while stopped show up.
        mAdapter = AboutListAdapter(this::onItemClicked, textColor)
        mAdapter.setData(presenter.getData())
        mRecyclerView.adapter = mAdapter

        // A partial sequence is dropped on each start: after four gestures, leaving and returning
        // starts again from zero. A completed count of 6 is kept, so the unlock is not repeated.
        if (mDevModeClickCounter < DEV_CLICK_COUNT) {
            mDevModeClickCounter = 0
        }

        updateCobrandingLogo()
    }

    private fun updateCobrandingLogo() {
        // The co-brand logo is only ever made visible here, never hidden again.
        if (presenter.shouldShow(EGuiElement.CoBrandingLogo)) {
            mCobrandLogo.setColorFilter(Coloring.decodeColor(presenter.aboutTextColor))
            mCobrandLogo.visibility = View.VISIBLE
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with removeCallbacks in onPause, so a pending scroll never runs after the screen
        // pauses.
        post(mScroller, AUTO_SCROLL_DELAY)
    }

    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        // Balances the subscribe in onStart.
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        removeCallbacks(mScroller)
        mRecyclerView.stopScroll()
    }

    private fun onItemClicked(item: AboutText) {
        var intent: Intent
        // A null URL means the item has no link, so the tap does nothing.
        val url = presenter.getUrl(item)
        if (url != null) {
            intent = Intent(Intent.ACTION_VIEW).setData(url)
            // The activity is started only when a handler exists; otherwise the tap is just
            // logged.
            if (AndroidUtils.canHandleIntent(intent, activity)) {
                activity.startActivity(intent)
            } else {
                Log.w(TAG, "Nothing can handle " + intent)
            }
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)

        // developer mode logic
        if (mDevModeClickCounter < DEV_CLICK_COUNT) {
            // e.g. with a count of 2 the expected gesture is SHORT, so a tap moves it to 3; a
            // further tap at 3 expects LONG and is ignored.
            if (DEV_CLICK_SEQUENCE[mDevModeClickCounter] == DevModeClickType.SHORT) {
                mDevModeClickCounter++
                if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                    ClientConfig.get().allowDevMode(true)
                    toastShort("Developer mode ENABLED!")
                }
            }
        }
    }

    override fun onLongClick(view: View): Boolean {
        super.onLongClick(view)
        // developer mode logic
        if (mDevModeClickCounter < DEV_CLICK_COUNT) {
            if (DEV_CLICK_SEQUENCE[mDevModeClickCounter] == DevModeClickType.LONG) {
                mDevModeClickCounter++
                if (mDevModeClickCounter == DEV_CLICK_COUNT) {
                    ClientConfig.get().allowDevMode(true)
                    toastShort("Developer mode ENABLED!")
                    // The sequence ends with LONG, so completion normally happens here. The
                    // presenter's data is rebuilt and the adapter refreshed, so any entries that
                    // depend on developer mode appear.
                    presenter.reinitData()
                    mAdapter.notifyDataSetChanged()
                }
            }
        }
        // Always consumes the long press, even when it does not advance the sequence.
        return true
    }


    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        // The share item is removed when the presenter reports social media as hidden.
        if (!presenter.getSocialMediaVisibility()) {
            menu.removeItem(R.id.menu_share)
        }
    }

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        var consumed = true

        when (menuItem.itemId) {

            R.id.menu_share -> {
                val intent = Intent(Intent.ACTION_SENDTO)
                // ACTION_SENDTO with a mailto: URI limits the chooser to email apps.
                intent.data = Uri.parse("mailto:")
                val emailSubject = getString(R.string.tSocialMediaShareEmailSubject)
                // The subject and body strings are format templates filled with the app name.
                intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject.format(getString(R.string.app_name)))
                val emailText = getString(R.string.tSocialMediaShareEmailText)
                intent.putExtra(Intent.EXTRA_TEXT, emailText.format(getString(R.string.app_name)))
                try {
                    activity.startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // When no email app is installed, the user sees a toast instead of a crash.
                    e.printStackTrace()
                    toastShort(getString(R.string.tInvalidEmailClient))
                }
                // The analytics event is sent even when starting the email app failed.
                Analytics.send("share", "content_type", "about_app")
            }

            else -> {
                // All other menu items go to the base class, which decides whether they are
                // consumed.
                consumed = super.onMenuItemClick(menuItem)
            }
        }

        return consumed
    }
}
