package com.lanvino.common.util.im;

import android.content.Context;
import android.text.TextUtils;

import com.lanvino.common.R;
import com.lanvino.common.controller.contacts.buddy.Buddy;
import com.lanvino.common.controller.im.BuddyKeyUtils;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * The participants of a conversation or chat room, one per buddy key, kept in key order: the same
 * order in which the set is stored ("key$key...", see BuddyKeyUtils.getStringFromBuddyKeys), so
 * "first" is the same participant before and after a round trip through the database, and
 * toString() is the stored form (two sets with the same keys print alike).
 * Written in Java so that Kotlin callers may use both the getter and the property form.
 */
public class ParticipantsSet extends AbstractSet<Participant> {
    /** Names listed in full by getShortParticipantList before the rest is counted. */
    private static final int SHORT_LIST_NAMES = 2;

    private final TreeMap<String, Participant> mParticipants = new TreeMap<>();

    public ParticipantsSet() {
    }

    /** From the stored form, "key$key..."; empty keys are skipped. */
    public ParticipantsSet(String serializedParticipantKeys) {
        if (!TextUtils.isEmpty(serializedParticipantKeys)) {
            for (String key : BuddyKeyUtils.getBuddyKeysFromString(serializedParticipantKeys)) {
                if (!key.isEmpty()) add(new Participant(key));
            }
        }
    }

    /** From participants or from buddy keys (strings). */
    public ParticipantsSet(Collection<?> items) {
        for (Object item : items) {
            if (item instanceof Participant) add((Participant) item);
            else if (item != null && item.toString().length() > 0) add(new Participant(item.toString()));
        }
    }

    @Override
    public boolean add(Participant participant) {
        return mParticipants.put(participant.getKey(), participant) == null;
    }

    @Override
    public Iterator<Participant> iterator() {
        return mParticipants.values().iterator();
    }

    @Override
    public int size() {
        return mParticipants.size();
    }

    /** A copy, in key order. */
    public List<Participant> getList() {
        return new ArrayList<>(mParticipants.values());
    }

    /** The first participant in key order, or null when the set is empty. */
    public Participant getFirst() {
        return mParticipants.isEmpty() ? null : mParticipants.firstEntry().getValue();
    }

    /** Same as getFirst(): null, not an exception, when the set is empty. */
    public Participant first() {
        return getFirst();
    }

    public String getFirstParticipantKey() {
        return mParticipants.isEmpty() ? null : mParticipants.firstKey();
    }

    /** The buddy of the first participant, or null when there is none or it is not a buddy. */
    public Buddy getFirstParticipant() {
        Participant first = getFirst();
        return first == null ? null : first.getBuddy();
    }

    public Set<String> getSetOfBuddyKeys() {
        return new LinkedHashSet<>(mParticipants.keySet());
    }

    public String getSerializedParticipantKeys() {
        return BuddyKeyUtils.getStringFromBuddyKeys(mParticipants.keySet());
    }

    public boolean containtsBuddyKey(String buddyKey) {
        return buddyKey != null && mParticipants.containsKey(buddyKey);
    }

    /** Whether a participant has this remote address (case ignored). */
    public boolean containsRemoteAddress(String remoteAddress) {
        for (Participant participant : mParticipants.values()) {
            if (participant.getRemoteAddress().equalsIgnoreCase(remoteAddress)) return true;
        }
        return false;
    }

    /** A new set without the participants that are the local user (remote address = own account). */
    public ParticipantsSet removeSelf() {
        ParticipantsSet others = new ParticipantsSet();
        for (Participant participant : mParticipants.values()) {
            if (!participant.isSelf()) others.add(participant);
        }
        return others;
    }

    /** The participants' names joined with ", ", for a conversation title. */
    public String getParticipantsString() {
        List<String> names = new ArrayList<>();
        for (Participant participant : mParticipants.values()) {
            names.add(participant.getName());
        }
        return TextUtils.join(", ", names);
    }

    @Override
    public String toString() {
        return getSerializedParticipantKeys();
    }

    /**
     * The first two names joined with ", "; with more names, the rest is counted ("Ann, Bob and 3
     * more"). Null and empty names are left out.
     */
    /** The short list (see the static form) of this set's participants, by name. */
    public String getShortParticipantList(Context context) {
        List<String> names = new ArrayList<>();
        for (Participant participant : mParticipants.values()) {
            names.add(participant.getName());
        }
        return getShortParticipantList(context, names);
    }

    public static String getShortParticipantList(Context context, List<String> names) {
        List<String> shown = new ArrayList<>();
        for (String name : names) {
            if (!TextUtils.isEmpty(name)) shown.add(name);
        }
        if (shown.size() <= SHORT_LIST_NAMES + 1) {
            return TextUtils.join(", ", shown);
        }
        String head = TextUtils.join(", ", shown.subList(0, SHORT_LIST_NAMES));
        return context.getString(R.string.tParticipantsAndMore, head, shown.size() - SHORT_LIST_NAMES);
    }
}
