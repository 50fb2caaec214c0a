/*
 * Identifies a call participant by a numeric id plus a SIP number and an XMPP address, and serves
 * as the cache key for participant matches. Two keys are equal when their ids match and either
 * address pair matches, with both-null counting as a match.
 */
package com.lanvino.common.controller.collaboration.utils.matcher;

public class MatcherKey
{
    public int id = 0;
    public String sipNumber = null;
    public String xmppJid = null;

    private boolean equals(final String o0, final String o1)
    {
        return (null == o0 && null == o1) || (null != o0 && null != o1 && o0.equals(o1));
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean equals = false;

        if (obj instanceof MatcherKey)
        {
            final MatcherKey mk = (MatcherKey) obj;

            equals = id == mk.id && (equals(mk.sipNumber, sipNumber) || equals(mk.xmppJid, xmppJid));
        }

        return equals;
    }

    @Override
    public int hashCode()
    {
        // Only the id is hashed, since equal keys may differ in one address.
        return id;
    }

    @Override
    public String toString()
    {
        return String.format("[%d]{[SIP:%s],[XMPP:%s]}", id, sipNumber, xmppJid);
    }
}
