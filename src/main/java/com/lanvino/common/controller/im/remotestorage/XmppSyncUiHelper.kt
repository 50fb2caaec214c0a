package com.lanvino.common.controller.im.remotestorage

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.remotesync.ERemoteSyncState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

import io.reactivex.Observable

/**
 * Utilidades para saber si la sincronización por XMPP está activa
 */
interface XmppSyncUiHelper {
    /**
     * Obtiene el estado de sincronización para esa cuenta
     */
    fun getState(account : Account) : ERemoteSyncState

    /**
     * Hay cualquier conexión xmpp en estado de fallo?
     */
    fun anyConnectionFailing(accounts : IAccounts) : Boolean

    /**
     * Flujo con los cambios de estado de sincronización de todas las cuentas
     */
    val mergedState : Observable<ERemoteSyncState>

    /**
     * Está activa esta cuenta en concreto para realizar sincronización mediante XMPP?
     */
    fun isSyncEnabledFor(account : Account) : Boolean
    {
        // Per-account flag, separate from the global switch in isSyncFeatureOn, so callers may
        // need to check both.
        return account.data.getBool(EAccountSetting.RemoteSyncEnabled)
    }

    /**
     * Está habilitado el feature en los settings?
     */
    fun isSyncFeatureOn(settings : Settings) : Boolean
    {
        // Global switch read from app settings, not from any one account.
        return settings.getBool(ESetting.FeatureRemoteSync)
    }
}
