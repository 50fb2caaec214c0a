package com.lanvino.common.modules;

import androidx.annotation.NonNull;

/**
 * Finds the app module's entry classes (activities and the main service) by name, so the common
 * code can start them without depending on the app module. A class that is missing fails on first
 * use with a RuntimeException around the ClassNotFoundException. Written in Java so Kotlin callers
 * can read each class both as a property (pttActivityClass) and through its getter.
 */
public final class ModuleClassFinder {
    private static final String MAIN_ACTIVITY = "com.lanvino.voip.ui.main.MainActivity";
    private static final String SERVICE = "com.lanvino.common.util.ControllersService";
    private static final String PTT_ACTIVITY = "com.lanvino.voip.ui.ptt.PttActivity";
    private static final String CALL_ACTIVITY = "com.lanvino.voip.ui.call.CallActivity";
    private static final String WIZARD_ACTIVITY = "com.lanvino.voip.ui.wizard.WizardActivity";
    private static final String LOGIN_ACTIVITY = "com.lanvino.voip.ui.login.LoginActivity";

    public static final ModuleClassFinder instance = new ModuleClassFinder(ModuleClassFinder.class.getClassLoader());

    private final ClassLoader loader;
    private volatile Class<?> mainActivityClass;
    private volatile Class<?> serviceClass;
    private volatile Class<?> pttActivityClass;
    private volatile Class<?> callActivityClass;
    private volatile Class<?> wizardActivityClass;
    private volatile Class<?> loginActivityClass;

    private ModuleClassFinder(ClassLoader loader) {
        this.loader = loader;
    }

    @NonNull
    public static ModuleClassFinder getInstance() {
        return instance;
    }

    @NonNull
    public Class<?> getMainActivityClass() {
        if (mainActivityClass == null) {
            mainActivityClass = find(MAIN_ACTIVITY);
        }
        return mainActivityClass;
    }

    @NonNull
    public Class<?> getServiceClass() {
        if (serviceClass == null) {
            serviceClass = find(SERVICE);
        }
        return serviceClass;
    }

    @NonNull
    public Class<?> getPttActivityClass() {
        if (pttActivityClass == null) {
            pttActivityClass = find(PTT_ACTIVITY);
        }
        return pttActivityClass;
    }

    @NonNull
    public Class<?> getCallActivityClass() {
        if (callActivityClass == null) {
            callActivityClass = find(CALL_ACTIVITY);
        }
        return callActivityClass;
    }

    @NonNull
    public Class<?> getWizardActivityClass() {
        if (wizardActivityClass == null) {
            wizardActivityClass = find(WIZARD_ACTIVITY);
        }
        return wizardActivityClass;
    }

    @NonNull
    public Class<?> getLoginActivityClass() {
        if (loginActivityClass == null) {
            loginActivityClass = find(LOGIN_ACTIVITY);
        }
        return loginActivityClass;
    }

    private Class<?> find(String name) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Missing app class " + name, e);
        }
    }
}
