/*
 * Immutable result of matching one participant: the contact and buddy that were found, the chosen
 * display name and photo, and the key used for the lookup.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

import android.graphics.Bitmap;

import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.contacts.local.Contact;

public class ParticipantMatch
{
    public final Contact contact;
    public final Buddy buddy;

    public final String displayName;
    public final Bitmap photo;

    public final MatcherKey key;

    /**
     * Builds a match where nothing was found, holding only the key and the given name, with null
     * contact, buddy and photo; the task uses it when it is interrupted.
     */
    public ParticipantMatch(final MatcherKey k, final String fallbackName)
    {
        this(null, null, fallbackName, null, k);
    }

    public ParticipantMatch(final Contact contact, final Buddy buddy, final String displayName, final Bitmap photo, final MatcherKey key)
    {
        this.contact = contact;
        this.buddy = buddy;
        this.displayName = displayName;
        this.photo = photo;
        this.key = key;
    }

    @Override
    public String toString()
    {
        return String.format("Contact: %s, buddy: %s, display name: %s, bitmap: %s, key: %s", contact != null, buddy != null, displayName, photo != null, key);
    }
}
