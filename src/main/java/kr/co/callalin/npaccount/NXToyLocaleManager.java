package kr.co.callalin.npaccount;

import android.content.Context;

import com.callalin.core.locale.NXLocale;

/**
 * The account SDK's texts and country, from the app's resources and configuration.
 */
public class NXToyLocaleManager {
    private static NXToyLocaleManager instance;

    private final Context context;

    private NXToyLocaleManager(Context context) {
        this.context = context;
    }

    public static synchronized NXToyLocaleManager getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (instance == null || instance.context != applicationContext) {
            instance = new NXToyLocaleManager(applicationContext);
        }
        return instance;
    }

    /**
     * The manager made by the last getInstance(context), or null before it.
     */
    public static synchronized NXToyLocaleManager getInstance() {
        return instance;
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public NXLocale.COUNTRY getCountry() {
        return NXLocale.COUNTRY.of(context.getResources().getConfiguration().getLocales().get(0));
    }
}
