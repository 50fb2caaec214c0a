package com.lanvino.common.uireusable.dataprovider

/**
 * Class implementing queries which any search string must answer: all words from query must match at least one of TokenSources
 * @param query
 */
class FilterQueryMatcher(query: String?) {

    /**
     * A null or blank query yields no tokens, so isMatch then always returns true.
     */
    val queryTokens = tokenize(query ?: "")

    fun isMatch(vararg stringsToMatch: String): Boolean {
        val tokensToSearchIn = ArrayList<String>()
        for (s in stringsToMatch) {
            tokensToSearchIn.addAll(tokenize(s))
        }
        for (t in queryTokens) {
            // Each query token must be a prefix of some word from the inputs, so "jo sm" matches
            // "John Smith".
            if (!tokensToSearchIn.any { it.startsWith(t) }) {
                return false
            }
        }
        return true
    }

    companion object {
        fun tokenize(string: String?): List<String> {
            string ?: return emptyList()
            return string.toLowerCase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        }
    }
}
