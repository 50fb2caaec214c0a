/*
 * Resolves participant keys to display names and photos off the main thread and caches the
 * results. loadParticipantInfo posts a ParticipantMatcherTask to a private HandlerThread. The task
 * posts its result to the main-thread handler, which calls this class's onParticipantMatched, so
 * the match is cached before it is passed to the listener. A listener must be set before loading,
 * and after finish no more lookups are accepted.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.collection.LruCache;

import com.lanvino.common.util.Log;

public class ParticipantMatcher implements OnParticipantMatchedListener
{
    private static final String TAG = "ParticipantMatcher";

    private HandlerThread mWorkerThread;
    private Handler mUiHandler, mWorkerHandler;
    private Context mContext;

    private OnParticipantMatchedListener mListener;

    private LruCache<MatcherKey, ParticipantMatch> mCache;

    /**
     * A cacheSize of zero or less leaves mCache null, which turns caching off in every method
     * below; the worker thread starts here and runs until finish.
     */
    public ParticipantMatcher(final int cacheSize, final Context context)
    {
        if (cacheSize > 0)
        {
            mCache = new LruCache<MatcherKey, ParticipantMatch>(cacheSize);
        }

        mContext = context;

        mUiHandler = new Handler(Looper.getMainLooper());
        mWorkerThread = new HandlerThread("ParticipantMatcher_Thread");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    public void setListener(final OnParticipantMatchedListener l)
    {
        mListener = l;
    }

    /**
     * Returns false without posting when no listener is set, and throws after finish or for a key
     * with neither address; true means the task is queued and its result will arrive through the
     * listener.
     */
    public boolean loadParticipantInfo(final MatcherKey key, final String fallbackName)
    {
        boolean running = false;

        if (null == mListener)
        {
            Log.w(TAG, "Cannot do buddy matching, listener needs to be set prior to this call");
        }
        else if (null == mUiHandler || null == mWorkerHandler || null == mWorkerThread || mWorkerThread.isInterrupted())
        {
            throw new RuntimeException("Cannot load participant info after #finish() has been called");
        }
        else if (null != key.sipNumber || null != key.xmppJid)
        {
            final Runnable r = new ParticipantMatcherTask(key, mContext, mUiHandler, this, fallbackName);

            Log.d(TAG, "Starting worker for participant " + fallbackName);

            mWorkerHandler.post(r);
            running = true;
        }
        else
        {
            throw new RuntimeException("Cannot use the given key without sipNumber or xmppJid assigned");
        }

        return running;
    }

    public ParticipantMatch getMatchedInfo(final MatcherKey k)
    {
        ParticipantMatch match = null;

        if (null != mCache)
        {
            // On a miss, it retries with id 0 and only the SIP number, then with id 0 and only the
            // XMPP address; because nulls compare equal, the SIP-only probe also hits an id-0
            // entry whose XMPP address is null.
            match = mCache.get(k);

            if (null == match && null != k.sipNumber)
            {
                final MatcherKey mk0 = new MatcherKey();
                mk0.sipNumber = k.sipNumber;

                match = mCache.get(mk0);
            }

            if (null == match && null != k.xmppJid)
            {
                final MatcherKey mk0 = new MatcherKey();
                mk0.xmppJid = k.xmppJid;

                match = mCache.get(mk0);
            }
        }

        return match;
    }

    @Override
    public void onParticipantMatched(final ParticipantMatch match)
    {
        Log.d(TAG, "Matched " + match.key + " to " + match);

        if (null != mCache)
        {
            mCache.put(match.key, match);
        }

        if (null != mListener)
        {
            mListener.onParticipantMatched(match);
        }
    }

    public void stop(final boolean clearMatchCache)
    {
        // Removes only queued tasks; a task already running still delivers its result and fills
        // the cache.
        mWorkerHandler.removeCallbacksAndMessages(null);

        if (clearMatchCache && null != mCache)
        {
            mCache.evictAll();
        }
    }

    public boolean finish()
    {
        mWorkerHandler.removeCallbacksAndMessages(null);

        mWorkerHandler = null;
        boolean running = mWorkerThread.quit();

        mUiHandler = null;

        if (null != mCache)
        {
            mCache.evictAll();
            mCache = null;
        }

        mContext = null;
        mListener = null;

        return running;
    }
}
