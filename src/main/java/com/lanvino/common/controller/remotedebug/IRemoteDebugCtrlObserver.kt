/*
 * The observer of a help-desk session, told of every message together with the status at that
 * moment.
 */
package com.lanvino.common.controller.remotedebug

import com.lanvino.common.controller.IRealCtrlObserver

interface IRemoteDebugCtrlObserver : IRealCtrlObserver {
    fun onStatusChanged(remoteDebugStatusMessage: RemoteDebugStatusMessage, status: EHdaConnectionStatus)
}
