package com.lanvino.common.util.t9;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Matches what was typed on the dial pad against contact names, phone numbers and softphone
 * addresses, for the dialer's contact suggestions. One matcher is made per query.
 * <p>
 * A typed digit 2-9 matches any letter on that key (abc=2, def=3, ghi=4, jkl=5, mno=6, pqrs=7,
 * tuv=8, wxyz=9) and the digit itself; any other typed character (a letter from a keyboard, 0, 1,
 * +, *, #) matches only itself. Case and accents are ignored, so 3 matches "É". Spaces and other
 * separators in the query are dropped.
 * <ul>
 * <li>Names: the query must start at the start of a word, and may go on at the start of any later
 * word, so "53" finds "John Eric" (J, E) and "Jeff", and "76484" finds "John Smith". Nothing
 * matches in the middle of a word.</li>
 * <li>Numbers: the query must match from the first digit; separators in the number are skipped,
 * and a leading + of the number may be left out of the query.</li>
 * <li>Softphones: the query must match from the start of the user part (after any sip: and before
 * the @), skipping separators such as dots.</li>
 * </ul>
 * The ranges of the last name match are kept in {@link #getMatchPositions()}; callers store ranges
 * per list row in {@link #getSmartDialMatchPositions()} for highlighting.
 */
public class SmartDialNameMatcher {

    private static final String KEYS = "22233344455566677778889999";

    private final String mQuery;
    private List<SmartDialMatchPosition> mMatchPositions = new ArrayList<>();
    private final Map<String, List<SmartDialMatchPosition>> mSmartDialMatchPositions = new HashMap<>();

    public SmartDialNameMatcher(@Nullable String query) {
        StringBuilder sb = new StringBuilder();
        if (query != null) {
            for (int i = 0; i < query.length(); i++) {
                char c = normalize(query.charAt(i));
                if (isDialable(c)) {
                    sb.append(c);
                }
            }
        }
        mQuery = sb.toString();
    }

    /**
     * Ranges in the name of the last call to {@link #matchesName}; a new list on every call, empty
     * when that name did not match.
     */
    @NonNull
    public List<SmartDialMatchPosition> getMatchPositions() {
        return mMatchPositions;
    }

    /** Highlight ranges stored by the callers, keyed by list row. */
    @NonNull
    public Map<String, List<SmartDialMatchPosition>> getSmartDialMatchPositions() {
        return mSmartDialMatchPositions;
    }

    public boolean matchesName(@Nullable String displayName) {
        mMatchPositions = new ArrayList<>();
        if (mQuery.isEmpty() || displayName == null || displayName.isEmpty()) {
            return false;
        }
        String name = normalize(displayName);
        List<int[]> words = new ArrayList<>();
        int i = 0;
        while (i < name.length()) {
            if (Character.isLetterOrDigit(name.charAt(i))) {
                int start = i;
                while (i < name.length() && Character.isLetterOrDigit(name.charAt(i))) {
                    i++;
                }
                words.add(new int[]{start, i});
            } else {
                i++;
            }
        }
        boolean[][] failed = new boolean[words.size()][mQuery.length()];
        List<SmartDialMatchPosition> ranges = new ArrayList<>();
        for (int w = 0; w < words.size(); w++) {
            if (matchWords(name, words, w, 0, ranges, failed)) {
                mMatchPositions = ranges;
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the query from queryPos on, starting at the start of word w and going on at later
     * words; the longest piece of each word is tried first. failed[w][queryPos] remembers the
     * dead ends so that names with many words stay fast.
     */
    private boolean matchWords(String name, List<int[]> words, int w, int queryPos,
                               List<SmartDialMatchPosition> ranges, boolean[][] failed) {
        if (failed[w][queryPos]) {
            return false;
        }
        int start = words.get(w)[0];
        int end = words.get(w)[1];
        int length = 0;
        while (start + length < end && queryPos + length < mQuery.length()
                && charMatches(mQuery.charAt(queryPos + length), name.charAt(start + length))) {
            length++;
        }
        for (int taken = length; taken >= 1; taken--) {
            ranges.add(new SmartDialMatchPosition(start, start + taken));
            int next = queryPos + taken;
            if (next == mQuery.length()) {
                return true;
            }
            for (int later = w + 1; later < words.size(); later++) {
                if (matchWords(name, words, later, next, ranges, failed)) {
                    return true;
                }
            }
            ranges.remove(ranges.size() - 1);
        }
        failed[w][queryPos] = true;
        return false;
    }

    /** Range of the number matched from its first digit, or null. */
    @Nullable
    public SmartDialMatchPosition matchesNumber(@Nullable String number) {
        if (number == null || mQuery.isEmpty()) {
            return null;
        }
        SmartDialMatchPosition position = matchPrefix(number, 0);
        if (position == null && mQuery.charAt(0) != '+') {
            int first = nextDialable(number, 0);
            if (first >= 0 && number.charAt(first) == '+') {
                position = matchPrefix(number, first + 1);
            }
        }
        return position;
    }

    /** Range of the softphone's user part matched from its start, or null. */
    @Nullable
    public SmartDialMatchPosition matchesSoftphone(@Nullable String softphone) {
        if (softphone == null) {
            return null;
        }
        int from = 0;
        String lower = softphone.toLowerCase();
        if (lower.startsWith("sip:")) {
            from = 4;
        } else if (lower.startsWith("sips:")) {
            from = 5;
        }
        int at = softphone.indexOf('@', from);
        String userPart = at >= 0 ? softphone.substring(0, at) : softphone;
        return matchPrefix(userPart, from);
    }

    /**
     * Matches the whole query against text from index from on, skipping separators in the text.
     */
    @Nullable
    private SmartDialMatchPosition matchPrefix(String text, int from) {
        if (mQuery.isEmpty()) {
            return null;
        }
        String normalized = normalize(text);
        int first = -1;
        int pos = from;
        for (int q = 0; q < mQuery.length(); q++) {
            pos = nextDialable(normalized, pos);
            if (pos < 0 || !charMatches(mQuery.charAt(q), normalized.charAt(pos))) {
                return null;
            }
            if (first < 0) {
                first = pos;
            }
            pos++;
        }
        return new SmartDialMatchPosition(first, pos);
    }

    private static int nextDialable(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            if (isDialable(normalize(text.charAt(i)))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean isDialable(char c) {
        return Character.isLetterOrDigit(c) || c == '+' || c == '*' || c == '#';
    }

    private static boolean charMatches(char typed, char c) {
        if (typed == c) {
            return true;
        }
        return typed >= '2' && typed <= '9' && c >= 'a' && c <= 'z' && KEYS.charAt(c - 'a') == typed;
    }

    /** Lower case without accents, one char for one char so that indexes stay valid. */
    private static String normalize(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            sb.append(normalize(text.charAt(i)));
        }
        return sb.toString();
    }

    private static char normalize(char c) {
        char lower = Character.toLowerCase(c);
        if (lower < 0x80) {
            return lower;
        }
        String decomposed = Normalizer.normalize(String.valueOf(lower), Normalizer.Form.NFD);
        return decomposed.isEmpty() ? lower : decomposed.charAt(0);
    }
}
