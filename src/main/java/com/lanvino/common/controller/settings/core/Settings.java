package com.lanvino.common.controller.settings.core;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.controller.settings.branding.AccountTemplatesProvider;
import com.lanvino.common.controller.settings.core.types.SettingType;
import com.lanvino.common.controller.settings.core.types.SettingValueCodec;
import com.lanvino.common.controller.settings.core.utils.SettingsStringEncoder;
import com.lanvino.common.pushtotalk.PttUnicastIpRange;
import com.lanvino.common.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The application's settings (ESetting), kept on the device in private shared preferences, one
 * text entry per setting in the form of its type (SettingType). A setting never written reads as
 * its default; another Settings over the same context reads back what this one wrote.
 *
 * Observers are held weakly, each for a set of settings, and are told on the writing thread after
 * a write or a committed transaction changed one of them. The owner is the signed-in provisioning
 * user ("" without provisioning); data kept per user (call log, favourites) is filed under it.
 *
 * Java, not Kotlin, because Kotlin callers use both {@code settings.owner} and
 * {@code settings.getOwner()}.
 */
public class Settings implements ISettings<ESetting> {
    private static final String TAG = "Settings";
    static final String PREFERENCES_NAME = "settings";

    private static volatile Settings sInstance;

    private final SharedPreferences mPrefs;
    private final AccountTemplatesProvider mAccountTemplatesProvider = new AccountTemplatesProvider();
    private final List<ObserverEntry> mObservers = new ArrayList<>();
    private final List<WeakReference<ISettingsOwnerObserver>> mOwnerObservers = new ArrayList<>();
    private String mOwner;

    private static final class ObserverEntry {
        final WeakReference<ISettingsObserver> observer;
        final Set<ESetting> settings;

        ObserverEntry(ISettingsObserver observer, Set<ESetting> settings) {
            this.observer = new WeakReference<>(observer);
            this.settings = settings;
        }
    }

    /** Writes several settings at once: nothing is stored or told until {@link #commitUpdates()}. */
    public final class SettingsTransaction {
        private final Map<ESetting, String> mUpdates = new EnumMap<>(ESetting.class);

        /** As {@link Settings#set}, but kept until the commit; a later set of a setting wins. */
        public void set(@NonNull ESetting key, @Nullable Object value) {
            mUpdates.put(key, value == null ? null : key.getType().encode(value));
        }

        /** Stores every update and tells each observer once about the changed settings it watches. */
        public void commitUpdates() {
            store(mUpdates);
            mUpdates.clear();
        }
    }

    public Settings(@NonNull Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mPrefs = appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SettingsStringEncoder.init(appContext);
        mOwner = computeOwner();
        sInstance = this;
    }

    /** The settings of the application: the one made last, or a new one over the context's storage. */
    @NonNull
    public static Settings get(@NonNull Context context) {
        Settings settings = sInstance;
        if (settings == null) {
            synchronized (Settings.class) {
                settings = sInstance;
                if (settings == null) {
                    settings = new Settings(context);
                }
            }
        }
        return settings;
    }

    /** The settings made last, or null before any was made. */
    @Nullable
    public static Settings current() {
        return sInstance;
    }

    // ---------------------------------------------------------------------------------------------
    // Reading
    // ---------------------------------------------------------------------------------------------

    /** The stored text of the setting, or its default's text, or null when it has neither. */
    @Nullable
    private String getRaw(@NonNull ESetting key) {
        String stored = mPrefs.getString(key.name(), null);
        if (stored != null) {
            return stored;
        }
        Object def = key.getDefaultValue();
        return def == null ? null : key.getType().encode(def);
    }

    @Override
    public boolean getBool(@NonNull ESetting key) {
        String raw = getRaw(key);
        return raw != null && raw.trim().equalsIgnoreCase("true");
    }

    @Override
    public int getInt(@NonNull ESetting key) {
        return (int) parseLong(key);
    }

    public long getLong(@NonNull ESetting key) {
        return parseLong(key);
    }

    private long parseLong(ESetting key) {
        String raw = getRaw(key);
        try {
            return raw == null ? 0 : Long.parseLong(raw.trim());
        } catch (NumberFormatException e) {
            Log.w(TAG, "Not a number in " + key + ": " + raw);
            Object def = key.getDefaultValue();
            return def instanceof Number ? ((Number) def).longValue() : 0;
        }
    }

    @NonNull
    @Override
    public String getStr(@NonNull ESetting key) {
        String raw = getRaw(key);
        return raw == null ? "" : raw;
    }

    /** The setting's text, or {@code defaultValue} when it has none or an empty one. */
    @NonNull
    public String getString(@NonNull ESetting key, @NonNull String defaultValue) {
        String raw = getRaw(key);
        return raw == null || raw.isEmpty() ? defaultValue : raw;
    }

    /** The constant of {@code enumClass} the setting names, or null when it names none. */
    @Nullable
    public <E extends Enum<E>> E getEnum(@NonNull ESetting key, @NonNull Class<E> enumClass) {
        String raw = getRaw(key);
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        for (E constant : enumClass.getEnumConstants()) {
            if (constant.name().equals(raw)) {
                return constant;
            }
        }
        Log.w(TAG, "No " + enumClass.getSimpleName() + " named " + raw + " for " + key);
        return null;
    }

    /** The stored list (or its default) with each element read as clazz; empty when there is none. */
    @NonNull
    @Override
    public <T> List<T> getList(@NonNull ESetting key, @NonNull Class<T> clazz) {
        String raw = getRaw(key);
        if (raw == null || raw.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return SettingValueCodec.decodeList(raw, clazz);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read list " + key + " as " + clazz.getSimpleName(), e);
            return Collections.emptyList();
        }
    }

    @Nullable
    public <K, V> Map<K, V> getMap(@NonNull ESetting key, @NonNull Class<K> keyClass, @NonNull Class<V> valueClass) {
        String raw = getRaw(key);
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return SettingValueCodec.decodeMap(raw, keyClass, valueClass);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read map " + key, e);
            return null;
        }
    }

    @NonNull
    private List<String> getStringList(ESetting key) {
        List<String> list = getList(key, String.class);
        return list == null ? Collections.<String>emptyList() : list;
    }

    @NonNull
    public List<String> getPttChannels() {
        return getStringList(ESetting.PttChannels);
    }

    @NonNull
    public List<String> getPttPinnedChannels() {
        return getStringList(ESetting.PttPinnedChannels);
    }

    @NonNull
    public List<String> getPttDisabledChannels() {
        return getStringList(ESetting.PttDisabledChannels);
    }

    @NonNull
    public List<PttUnicastIpRange> getPttUnicastIpRanges() {
        List<PttUnicastIpRange> list = getList(ESetting.PttUnicastIpRanges, PttUnicastIpRange.class);
        return list == null ? Collections.<PttUnicastIpRange>emptyList() : list;
    }

    /** The signed-in provisioning user when provisioning is on, else "". */
    @NonNull
    public String getOwner() {
        return mOwner;
    }

    @NonNull
    public AccountTemplatesProvider getAccountTemplatesProvider() {
        return mAccountTemplatesProvider;
    }

    // ---------------------------------------------------------------------------------------------
    // Writing
    // ---------------------------------------------------------------------------------------------

    @Override
    public void set(@NonNull ESetting key, @Nullable Object value) {
        Map<ESetting, String> update = new EnumMap<>(ESetting.class);
        update.put(key, value == null ? null : key.getType().encode(value));
        store(update);
    }

    @NonNull
    public SettingsTransaction startTransaction() {
        return new SettingsTransaction();
    }

    /** Stores the texts (null clears a setting) and tells observers of those that changed. */
    private void store(Map<ESetting, String> updates) {
        EnumSet<ESetting> changed = EnumSet.noneOf(ESetting.class);
        synchronized (this) {
            SharedPreferences.Editor editor = mPrefs.edit();
            for (Map.Entry<ESetting, String> update : updates.entrySet()) {
                ESetting key = update.getKey();
                String before = getRaw(key);
                if (update.getValue() == null) {
                    editor.remove(key.name());
                } else {
                    editor.putString(key.name(), update.getValue());
                }
                String after = update.getValue() != null ? update.getValue()
                        : key.getDefaultValue() == null ? null : key.getType().encode(key.getDefaultValue());
                if (before == null ? after != null : !before.equals(after)) {
                    changed.add(key);
                }
            }
            editor.apply();
        }
        if (!changed.isEmpty()) {
            notifyObservers(changed);
            String owner = computeOwner();
            if (!owner.equals(mOwner)) {
                mOwner = owner;
                notifyOwnerObservers();
            }
        }
    }

    private String computeOwner() {
        return getBool(ESetting.FeatureProvisioning) ? getStr(ESetting.ProvisioningUsername) : "";
    }

    // ---------------------------------------------------------------------------------------------
    // Observers
    // ---------------------------------------------------------------------------------------------

    /**
     * Tells {@code observer} of changes to any of {@code settings} until it is detached or no
     * longer referenced elsewhere. Attaching it again replaces the settings it watches.
     */
    public void attachWeakObserver(@NonNull ISettingsObserver observer, @NonNull Set<ESetting> settings) {
        Set<ESetting> watched = settings.isEmpty() ? EnumSet.noneOf(ESetting.class) : EnumSet.copyOf(settings);
        synchronized (mObservers) {
            removeObserver(observer);
            mObservers.add(new ObserverEntry(observer, watched));
        }
    }

    public void detachObserver(@NonNull ISettingsObserver observer) {
        synchronized (mObservers) {
            removeObserver(observer);
        }
    }

    private void removeObserver(ISettingsObserver observer) {
        for (Iterator<ObserverEntry> it = mObservers.iterator(); it.hasNext(); ) {
            ISettingsObserver held = it.next().observer.get();
            if (held == null || held == observer) {
                it.remove();
            }
        }
    }

    public void attachWeakOwnerObserver(@NonNull ISettingsOwnerObserver observer) {
        synchronized (mOwnerObservers) {
            removeOwnerObserver(observer);
            mOwnerObservers.add(new WeakReference<>(observer));
        }
    }

    public void detachOwnerObserver(@NonNull ISettingsOwnerObserver observer) {
        synchronized (mOwnerObservers) {
            removeOwnerObserver(observer);
        }
    }

    private void removeOwnerObserver(ISettingsOwnerObserver observer) {
        for (Iterator<WeakReference<ISettingsOwnerObserver>> it = mOwnerObservers.iterator(); it.hasNext(); ) {
            ISettingsOwnerObserver held = it.next().get();
            if (held == null || held == observer) {
                it.remove();
            }
        }
    }

    private void notifyObservers(Set<ESetting> changed) {
        List<ISettingsObserver> toTell = new ArrayList<>();
        List<Set<ESetting>> whatChanged = new ArrayList<>();
        synchronized (mObservers) {
            for (Iterator<ObserverEntry> it = mObservers.iterator(); it.hasNext(); ) {
                ObserverEntry entry = it.next();
                ISettingsObserver observer = entry.observer.get();
                if (observer == null) {
                    it.remove();
                    continue;
                }
                EnumSet<ESetting> relevant = EnumSet.noneOf(ESetting.class);
                for (ESetting setting : changed) {
                    if (entry.settings.contains(setting)) {
                        relevant.add(setting);
                    }
                }
                if (!relevant.isEmpty()) {
                    toTell.add(observer);
                    whatChanged.add(relevant);
                }
            }
        }
        for (int i = 0; i < toTell.size(); i++) {
            toTell.get(i).onSettingsChanged(whatChanged.get(i));
        }
    }

    private void notifyOwnerObservers() {
        List<ISettingsOwnerObserver> toTell = new ArrayList<>();
        synchronized (mOwnerObservers) {
            for (Iterator<WeakReference<ISettingsOwnerObserver>> it = mOwnerObservers.iterator(); it.hasNext(); ) {
                ISettingsOwnerObserver observer = it.next().get();
                if (observer == null) {
                    it.remove();
                } else {
                    toTell.add(observer);
                }
            }
        }
        for (ISettingsOwnerObserver observer : toTell) {
            observer.onOwnerChanged();
        }
    }
}
