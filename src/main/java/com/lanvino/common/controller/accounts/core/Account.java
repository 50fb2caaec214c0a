package com.lanvino.common.controller.accounts.core;

import com.counterpath.sdk.SipAccount;
import com.counterpath.sdk.XmppAccount;
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager;
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState;
import com.lanvino.common.controller.accounts.core.registration.RegistrationRequestContext;
import com.lanvino.common.controller.accounts.core.registration.channels.AbstractRegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannel;
import com.lanvino.common.controller.accounts.core.registration.channels.ERegistrationChannelData;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelObserver;
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An account as the app sees it: its stored data (replaced as a whole on each update), its
 * registration channels and the state they sum up to, and the last error of an account action.
 * Accounts (the store) creates, changes and deletes them.
 */
public class Account {
    private final int mId;
    private final boolean mTemporary;
    private volatile AccountData mData;
    /** The data the channels were made from: they hold it weakly, so it is kept while they live. */
    private volatile AccountData mChannelData;
    private volatile IAccountError mActionError;
    private final AbstractRegistrationManager mRegistration;

    Account(int id, AccountData data, boolean temporary, final IRegistrationChannelFactory channelFactory,
            AbstractRegistrationManager.IListener listener) {
        mId = id;
        mData = data;
        mTemporary = temporary;
        mRegistration = new AbstractRegistrationManager(listener) {
            @Override
            protected List<AbstractRegistrationChannel> createChannels(IRegistrationChannelObserver observer) {
                mChannelData = mData;
                return channelFactory.createChannels(mChannelData, observer);
            }

            @Override
            protected ERegistrationChannel getMainChannel() {
                return mainChannelOf(mData.getType());
            }
        };
    }

    /** The channel whose state is the state of an account of the given type. */
    static ERegistrationChannel mainChannelOf(EAccountType type) {
        if (type == EAccountType.Sip) {
            return ERegistrationChannel.Sip;
        }
        if (type == EAccountType.Xmpp) {
            return ERegistrationChannel.Xmpp;
        }
        return ERegistrationChannel.RemoteSync;
    }

    public int getId() {
        return mId;
    }

    public String getIdentifier() {
        return mData.getIdentifier();
    }

    public String getNickname() {
        return mData.getNickname();
    }

    public EAccountType getType() {
        return mData.getType();
    }

    public AccountData getData() {
        return mData;
    }

    void setData(AccountData data) {
        mData = data;
    }

    AbstractRegistrationManager getRegistration() {
        return mRegistration;
    }

    /** Temporary accounts (made for a conference, say) are never stored. */
    public boolean isTemporary() {
        return mTemporary;
    }

    public boolean isEnabled() {
        return mData.getBool(EAccountSetting.Enabled);
    }

    /** Enabled and registered: the account can be used right now. */
    public boolean isActive() {
        return isEnabled() && getState() == ERegistrationState.Registered;
    }

    public ERegistrationState getState() {
        return mRegistration.getState();
    }

    public String getStateString() {
        return getState().name();
    }

    /**
     * The error to show for this account: the last failed action if any, otherwise the error of
     * its main channel.
     */
    public IAccountError getError() {
        IAccountError actionError = mActionError;
        if (actionError != null) {
            return actionError;
        }
        AbstractRegistrationChannel main = mRegistration.getChannel(mainChannelOf(getType()));
        return main == null ? null : main.getError();
    }

    void setActionError(IAccountError error) {
        mActionError = error;
    }

    /**
     * The action error, if any, followed by every channel error. An account that is not active
     * has at least one: without another, its state (disabled, or registering) is the error.
     */
    public List<IAccountError> getAllErrors() {
        List<IAccountError> errors = new ArrayList<>();
        IAccountError actionError = mActionError;
        if (actionError != null) {
            errors.add(actionError);
        }
        errors.addAll(mRegistration.getAllErrors());
        if (errors.isEmpty() && !isActive()) {
            errors.add(new AccountError(isEnabled() ? IAccountError.EAccountErrorSource.Registration
                    : IAccountError.EAccountErrorSource.ActionDisable, isEnabled() ? getStateString() : "Disabled"));
        }
        return errors;
    }

    public String getStr(EAccountSetting setting) {
        return mData.getStr(setting);
    }

    public boolean getBool(EAccountSetting setting) {
        return mData.getBool(setting);
    }

    public int getInt(EAccountSetting setting) {
        return mData.getInt(setting);
    }

    public <E extends Enum<E>> E getEnum(EAccountSetting setting, Class<E> type) {
        return mData.getEnum(setting, type);
    }

    public String getUserAtDomain() {
        return mData.getUserAtDomain();
    }

    public boolean channelExists(ERegistrationChannel channel) {
        return mRegistration.channelExists(channel);
    }

    /** The channel's state, or null when the account has no such channel. */
    public IRegistrationChannelState getChannelState(ERegistrationChannel channel) {
        AbstractRegistrationChannel c = mRegistration.getChannel(channel);
        return c == null ? null : c.getState();
    }

    public Map<ERegistrationChannelData, Object> getChannelData(ERegistrationChannel channel) {
        return mRegistration.getChannelData(channel);
    }

    /** The SDK account of the SIP channel while it has one. */
    public SipAccount getSdkSipAccount() {
        Object sdk = getChannelData(ERegistrationChannel.Sip).get(ERegistrationChannelData.SdkAccount);
        return sdk instanceof SipAccount ? (SipAccount) sdk : null;
    }

    /** The SDK account of the XMPP channel while it has one. */
    public XmppAccount getSdkXmppAccount() {
        Object sdk = getChannelData(ERegistrationChannel.Xmpp).get(ERegistrationChannelData.SdkAccount);
        return sdk instanceof XmppAccount ? (XmppAccount) sdk : null;
    }

    /** XMPP requests (chat, rooms, roster) need a registered XMPP account with its SDK object. */
    public boolean canPerformXmppOperations() {
        return getType() == EAccountType.Xmpp && getState() == ERegistrationState.Registered
                && getSdkXmppAccount() != null;
    }

    /**
     * An enabled SIP account that reaches its server through the Stretto tunnel: its calls and
     * presence go over the tunnel, not over the SIP registration the app keeps itself.
     */
    public boolean isStrettoTunnelAccountEnabled() {
        return getType() == EAccountType.Sip && isEnabled() && getBool(EAccountSetting.StrettoTunnelEnabled);
    }

    void register(RegistrationRequestContext requestContext) {
        mRegistration.register(requestContext);
    }

    @Override
    public String toString() {
        return "Account{" + mId + ", " + mData + ", " + getState() + "}";
    }
}
