package com.lanvino.common.controller.accounts.core;

import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter;
import com.lanvino.common.controller.provisioning.core.IProvisioning;
import com.lanvino.common.controller.settings.branding.AccountTemplate;

import java.util.List;

/** The account store: the accounts, the primary one, and the actions on them. */
public interface IAccounts {

    /** What createAccount gives back: the new account, or the error that kept it from being made. */
    class CreateAccountResult {
        public final Account account;
        public final IAccountError error;

        public CreateAccountResult(Account account, IAccountError error) {
            this.account = account;
            this.error = error;
        }
    }

    List<Account> getAccounts();

    List<Account> getAccounts(IAccountsFilter filter);

    Account getAccount(String identifier);

    /** The first account, in list order, that passes the filter. */
    Account getAccount(IAccountsFilter filter);

    Account getAccountByNickname(String nickname);

    Account getPrimaryAccount();

    void setPrimaryAccount(Account account);

    boolean isPrimaryAccount(Account account);

    CreateAccountResult createAccount(AccountTemplate template);

    /** Like createAccount, but the account is never stored and is gone after a restart. */
    CreateAccountResult createTemporaryAccount(AccountTemplate template);

    boolean updateAccount(Account account, AccountData.Transaction transaction);

    boolean enableAccount(Account account);

    boolean disableAccount(Account account);

    boolean deleteAccount(Account account);

    void attachStateObserver(IAccountsStateObserver observer);

    void detachStateObserver(IAccountsStateObserver observer);

    void attachChangeObserver(IAccountsChangeObserver observer);

    void detachChangeObserver(IAccountsChangeObserver observer);

    /** The store as the registration-state pipe components (trackers, buddies) observe it. */
    IAccounts getAccountPipeObservable();

    /** The provisioning the accounts may come from. */
    IProvisioning getProv();

    /** The account with the given id (Account.getId()), or null. */
    Account getAccount(int id);
}
