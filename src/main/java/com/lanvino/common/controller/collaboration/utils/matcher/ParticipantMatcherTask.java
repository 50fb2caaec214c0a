/*
 * Looks up one participant on the worker thread and reports a ParticipantMatch through a handler.
 * run first searches all buddies by XMPP address, then the contacts by SIP number, then picks the
 * display name and photo, checking between steps whether the thread was interrupted. Each exit
 * hands one result to notifyMatcherListener and then calls clear, after which the instance holds
 * no key, context, listener or handler.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;

import com.lanvino.common.R;
import com.lanvino.common.controller.ClientConfig;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.Contact;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;

import java.util.Collection;

public class ParticipantMatcherTask implements Runnable
{
    private static final String TAG = "ParticipantMatcherTask";

    private String mFallbackName;

    private OnParticipantMatchedListener mListener;

    private MatcherKey mKey;

    private Context mContext;

    private Handler mHandler;

    private int mPhotoSize;

    private long mStartTime;

    /**
     * Reads the thumbnail pixel size up front, so a null context fails at construction.
     */
    public ParticipantMatcherTask(final MatcherKey k, final Context c, final Handler h, final OnParticipantMatchedListener l, final String fallbackName)
    {
        mKey = k;
        mContext = c;
        mHandler = h;
        mListener = l;

        final Resources rs = mContext.getResources();
        mPhotoSize = rs.getDimensionPixelSize(R.dimen.generic_thumbnail_size);

        mFallbackName = fallbackName;
    }

    @Override
    public void run()
    {
        Contact contact = null;
        Buddy buddy = null;

        // The name starts as the fallback and is overwritten by a non-blank buddy name, then by a
        // non-blank contact name, so the contact wins: fallback "Guest", buddy "Ann" and contact
        // "Ann Lee" give "Ann Lee".
        String displayName = mFallbackName;
        Bitmap photo = null;

        // Each interrupt check reports the key with the name chosen so far, so the listener still
        // gets a result when the work is cut short.
        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, displayName));
            clear();

            return;
        }

        {
            startTimer();
            // The buddy search uses only the XMPP address, while the contact search below uses
            // only the SIP number.
            final Collection<Buddy> cb = BriaGraph.INSTANCE.getBuddies().getAllBuddies();
            buddy = ParticipantMatcherTaskKt.tryFindBuddyByAddress(cb, mKey.xmppJid);
            stopTimer("Buddy search for " + mKey.xmppJid);
        }

        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, displayName));
            clear();

            return;
        }

        {
            startTimer();

            contact = BriaGraph.INSTANCE.findContactByNumber(String.valueOf(mKey.sipNumber));
            stopTimer("Contact search for " + mKey.sipNumber);
        }

        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, displayName));
            clear();

            return;
        }

        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, displayName));
            clear();

            return;
        }

        {
            if (null != buddy)
            {
                Log.d(TAG, "Checking buddy display name and buddy photo: " + buddy.getDisplayName());

                if (null != buddy.getDisplayName() && !buddy.getDisplayName().trim().isEmpty())
                {
                    displayName = buddy.getDisplayName().trim();
                }

                photo = buddy.getAvatarIcon();
            }
        }

        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, displayName));
            clear();

            return;
        }

        if (null != contact)
        {
            Log.d(TAG, "Checking contact display name and contact photo: " + contact.getDisplayName());

            if (null != contact.getDisplayName() && !contact.getDisplayName().trim().isEmpty())
            {
                displayName = contact.getDisplayName().trim();
            }

            if (Thread.currentThread().isInterrupted())
            {
                notifyMatcherListener(new ParticipantMatch(mKey, displayName));
                clear();

                return;
            }

            // The contact photo takes precedence; the buddy avatar is the fallback
            final Bitmap buddyPhoto = photo;

            startTimer();
            // blockingGet holds the worker thread until the photo load completes and yields null
            // when the Maybe is empty, which lets the buddy avatar be used instead.
            photo = contact.getPhotoAsMaybe(mContext).blockingGet();
            stopTimer("Contact photo loading");

            if (null == photo)
            {
                photo = buddyPhoto;
            }
        }

        if (Thread.currentThread().isInterrupted())
        {
            notifyMatcherListener(new ParticipantMatch(mKey, displayName));
            clear();

            return;
        }

        Log.d(TAG, "Constructing new match info for " + mFallbackName);

        notifyMatcherListener(new ParticipantMatch(contact, buddy, displayName, photo, mKey));
        clear();
    }

    /**
     * Copies the listener and handler into locals because clear nulls the fields right after this
     * call, before the posted runnable runs on the handler's thread; nothing is posted when the
     * handler is null.
     */
    private void notifyMatcherListener(final ParticipantMatch match)
    {
        final OnParticipantMatchedListener l = mListener;
        final Handler h = mHandler;

        if (null != h)
        {
            h.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (null != l)
                    {
                        l.onParticipantMatched(match);
                    }
                }
            });
        }
    }

    private void startTimer()
    {
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Logs the time since the last start or stop only in debug mode, then restarts the clock, so
     * back-to-back stopTimer calls each measure their own step.
     */
    private void stopTimer(final String prefix)
    {
        final long l = System.currentTimeMillis();

        if (ClientConfig.get().isDebugMode())
        {
            Log.d(TAG, prefix + " took " + (l - mStartTime) + "ms");
        }

        mStartTime = l;
    }

    /**
     * Drops the context, listener and handler references once the result has been handed off.
     */
    private void clear()
    {
        mKey = null;
        mContext = null;
        mListener = null;
        mHandler = null;
        mFallbackName = null;
    }
}
