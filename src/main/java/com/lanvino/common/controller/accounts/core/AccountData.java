package com.lanvino.common.controller.accounts.core;

import android.text.TextUtils;

import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The stored part of an account: its identifier, its type and its EAccountSetting values. A value
 * is read in the form asked for (getStr/getBool/getInt/getEnum) whatever form it was stored in; a
 * setting the account does not hold reads as "", false or 0. Changes go through a Transaction
 * handed to IAccounts.updateAccount.
 */
public class AccountData {
    private final String mIdentifier;
    private final EAccountType mType;
    private final Map<EAccountSetting, Object> mSettings;

    public AccountData(String identifier, EAccountType type, Map<EAccountSetting, ?> settings) {
        mIdentifier = identifier;
        mType = type;
        mSettings = new EnumMap<>(EAccountSetting.class);
        for (Map.Entry<EAccountSetting, ?> e : settings.entrySet()) {
            if (e.getValue() != null) {
                mSettings.put(e.getKey(), e.getValue());
            }
        }
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public EAccountType getType() {
        return mType;
    }

    /**
     * "acc_" and the account's number: the name the SDK, the settings and the analytics store
     * (AnalyticsDatabaseHelper reads the number back from it) refer to the account by.
     */
    public String getNickname() {
        return "acc_" + mIdentifier.replaceAll("\\D", "");
    }

    public String getUserAtDomain() {
        String domain = getStr(EAccountSetting.Domain);
        String user = getStr(EAccountSetting.UserName);
        return TextUtils.isEmpty(domain) ? user : user + "@" + domain;
    }

    /** A copy of every value the account holds. */
    public Map<EAccountSetting, Object> getAccountSettings() {
        return Collections.unmodifiableMap(new EnumMap<>(mSettings));
    }

    public boolean has(EAccountSetting setting) {
        return mSettings.containsKey(setting);
    }

    public String getStr(EAccountSetting setting) {
        return asString(mSettings.get(setting));
    }

    public boolean getBool(EAccountSetting setting) {
        return asBool(mSettings.get(setting));
    }

    public int getInt(EAccountSetting setting) {
        return asInt(mSettings.get(setting));
    }

    /** An enum setting the account does not hold reads as its default (null without one). */
    public <E extends Enum<E>> E getEnum(EAccountSetting setting, Class<E> type) {
        return asEnum(mSettings.containsKey(setting) ? mSettings.get(setting) : setting.getDefaultValue(), type);
    }

    /**
     * Mobile data may carry this account's traffic only when the app allows calls over mobile data
     * and the account does not turn it off for itself.
     */
    public boolean isMobileDataAllowed(ISettingsReader<ESetting> settings) {
        return settings.getBool(ESetting.Allow3gCall) && !getBool(EAccountSetting.Disable3gCallAcc);
    }

    /** A new, empty edit of this account. */
    public Transaction getTransaction() {
        return new Transaction();
    }

    /** This account's data with the transaction's values written over it. */
    AccountData apply(Transaction transaction) {
        Map<EAccountSetting, Object> merged = new EnumMap<>(mSettings);
        merged.putAll(transaction.mChanges);
        return new AccountData(mIdentifier, mType, merged);
    }

    /** The settings whose value differs between this data and the other. */
    Set<EAccountSetting> diff(AccountData other) {
        Set<EAccountSetting> changed = EnumSet.noneOf(EAccountSetting.class);
        for (EAccountSetting s : EAccountSetting.values()) {
            if (!Objects.equals(asString(mSettings.get(s)), asString(other.mSettings.get(s)))) {
                changed.add(s);
            }
        }
        return changed;
    }

    /**
     * Writes a value the app keeps about the account at run time (such as its airtime balance)
     * straight into this data, without going through a Transaction: it is not an edit of the
     * account and tells no observer.
     */
    public void set(EAccountSetting setting, Object value) {
        synchronized (mSettings) {
            if (value == null) {
                mSettings.remove(setting);
            } else {
                mSettings.put(setting, value);
            }
        }
    }

    @Override
    public String toString() {
        return "AccountData{" + mIdentifier + ", " + mType + ", " + getUserAtDomain() + "}";
    }

    /**
     * An edit of the account: set() records values, the getters read the edited value if there is
     * one and the stored one otherwise. Nothing changes until IAccounts.updateAccount takes it.
     */
    public class Transaction {
        private final Map<EAccountSetting, Object> mChanges = new EnumMap<>(EAccountSetting.class);

        public Transaction set(EAccountSetting setting, Object value) {
            mChanges.put(setting, value);
            return this;
        }

        private Object value(EAccountSetting setting) {
            return mChanges.containsKey(setting) ? mChanges.get(setting) : mSettings.get(setting);
        }

        public String getStr(EAccountSetting setting) {
            return asString(value(setting));
        }

        public boolean getBool(EAccountSetting setting) {
            return asBool(value(setting));
        }

        public int getInt(EAccountSetting setting) {
            return asInt(value(setting));
        }

        public String getNickname() {
            return AccountData.this.getNickname();
        }

        public AccountData getAccountData() {
            return AccountData.this;
        }

        public Set<EAccountSetting> getChangedSettings() {
            return Collections.unmodifiableSet(mChanges.keySet());
        }

        public boolean isEmpty() {
            return mChanges.isEmpty();
        }
    }

    static String asString(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        return value.toString();
    }

    static boolean asBool(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            return "true".equalsIgnoreCase(s) || "1".equals(s) || "yes".equalsIgnoreCase(s);
        }
        return false;
    }

    static int asInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).ordinal();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    static <E extends Enum<E>> E asEnum(Object value, Class<E> type) {
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        E[] constants = type.getEnumConstants();
        if (value instanceof Number) {
            int i = ((Number) value).intValue();
            return i >= 0 && i < constants.length ? constants[i] : null;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            for (E e : constants) {
                if (e.name().equalsIgnoreCase(s)) {
                    return e;
                }
            }
            try {
                int i = Integer.parseInt(s);
                return i >= 0 && i < constants.length ? constants[i] : null;
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
