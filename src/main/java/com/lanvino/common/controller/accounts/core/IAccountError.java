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

    /** The numeric code of the error (a registration error's server code); -1 when it has none. */
    default int getCode() {
        return -1;
    }

    String getMessage(Context context, AccountData accountData);
}
