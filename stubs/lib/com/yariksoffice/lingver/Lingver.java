// Stand-in for the Lingver locale library, which no registry here serves: it keeps the chosen
// language and applies it as the Locale of the app's and each activity's Configuration.
package com.yariksoffice.lingver;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.Locale;

public class Lingver {

    private static Lingver instance;

    private final Application application;
    private Locale locale;

    private Lingver(Application application, Locale locale) {
        this.application = application;
        this.locale = locale;
    }

    /**
     * Sets the app's language once per process; a second call throws IllegalStateException.
     * The language is applied to the app at once, to every activity as it is created, and again
     * to the app after each configuration change (which would bring back the system locale).
     * A new Application object (as a test host makes one per test in the same JVM) starts afresh.
     */
    public static Lingver init(Application application, String language) {
        if (instance != null && instance.application == application) {
            throw new IllegalStateException("Already initialized");
        }
        final Lingver lingver = new Lingver(application, new Locale(language));
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                lingver.apply(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
        application.registerComponentCallbacks(new ComponentCallbacks() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                lingver.apply(application);
            }

            @Override
            public void onLowMemory() {
            }
        });
        lingver.apply(application);
        instance = lingver;
        return lingver;
    }

    public static Lingver getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Lingver.init was not called");
        }
        return instance;
    }

    /** Keeps language as the app's language and applies it to the app and to context. */
    public void setLocale(Context context, String language) {
        locale = new Locale(language);
        apply(application);
        apply(context);
    }

    public Locale getLocale() {
        return locale;
    }

    public String getLanguage() {
        return locale.getLanguage();
    }

    private void apply(Context context) {
        Locale.setDefault(locale);
        updateResources(context.getResources());
        Context appContext = context.getApplicationContext();
        if (appContext != null && appContext != context) {
            updateResources(appContext.getResources());
        }
    }

    private void updateResources(Resources resources) {
        Configuration current = resources.getConfiguration();
        if (locale.equals(current.getLocales().get(0))) {
            return;
        }
        Configuration config = new Configuration(current);
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
