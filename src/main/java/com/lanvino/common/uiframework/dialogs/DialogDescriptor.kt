package com.lanvino.common.uiframework.dialogs

import android.app.Dialog

/**
 * A dialog a screen opened and tracks by its id (see AbstractScreen.showDialog).
 */
class DialogDescriptor(@JvmField val dialog: Dialog?)
