package com.lanvino.common.controller.accounts.core;

import android.content.Context;

/** An error an account shows: where it came from and the text for the user. */
public interface IAccountError {

    /** What the account was doing when the error arose. */
    enum EAccountErrorSource {
        ActionCreate,
        ActionEnable,
        ActionDisable,
        ActionDelete,
        ActionUpdate,
        Registration
    }

    EAccountErrorSource getSource();

    String getMessage(Context context, AccountData accountData);
}
