/*
 * Contract for a remote search: start with a query, stop it, clear results.
 */
package com.lanvino.common.uireusable.datatypes

interface IRemotePerson {
    fun clearAllSearchData()

    fun startRemoteProcess(query: CharSequence)

    fun stopRemoteProcess()
}
