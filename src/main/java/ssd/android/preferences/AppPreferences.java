/*
 * Builds the app's fixed set of typed settings. Each one is created with a storage key and a
 * default, put into settingsByKey under that key, and also kept in a final field, so the same
 * object can be reached by name in code or by key lookup. Three settings use the key-only Setting
 * constructor, so they start read-only with the value false. The three text-size defaults come
 * from integer resources, so the constructor needs a Context whose resources can be read. The
 * webservice override uses ServiceUrlSetting, which changes what setValue stores.
 */
package ssd.android.preferences;

import android.content.Context;

import java.util.HashMap;

import ssd.android.R;

public final class AppPreferences {
    /**
     * The values here are the same instances as the fields below, so a value changed through a
     * lookup here is also seen through the field. Each key used in this constructor is distinct,
     * so no entry replaces another.
     */
    public final HashMap<String, Setting<?>> settingsByKey = new HashMap<>();

    public final Setting<String> gsmNumber;
    public final Setting<String> accountName;
    public final Setting<String> password;
    public final Setting<Integer> logoutTimeout;
    /**
     * Typed as ServiceUrlSetting rather than Setting<String> so that its setValue override
     * applies: when given the built-in SoapClient.DEFAULT_URL, even padded with spaces, it stores
     * the default instead.
     */
    public final ServiceUrlSetting overrideWebserviceUrl;
    public final Setting<Boolean> useNotifications;
    public final Setting<Boolean> useSound;
    public final Setting<Boolean> useToast;
    public final Setting<Integer> toastSeconds;
    public final Setting<Boolean> useGpsReadings;
    public final Setting<Boolean> useGoogleMap;
    public final Setting<Boolean> showNumber;
    public final Setting<NavigationType> navigationType;
    public final Setting<Boolean> useCheckInOut;
    public final Setting<Boolean> useMultipleCheckInOut;
    public final Setting<Integer> overviewTextSize;
    public final Setting<Integer> orderTextSize;
    public final Setting<Integer> detailsTextSizeRelative;

    public AppPreferences(Context context) {
        Setting<String> gsm = new Setting<>("gsmnummer", "+4500000000");
        settingsByKey.put(gsm.key, gsm);
        gsmNumber = gsm;

        Setting<String> account = new Setting<>("kontonavn", "");
        settingsByKey.put(account.key, account);
        accountName = account;

        Setting<String> password = new Setting<>("adgangskode", "");
        settingsByKey.put(password.key, password);
        this.password = password;

        Setting<Integer> logoutTimeout = new Setting<>("logud_timeout", 8);
        settingsByKey.put(logoutTimeout.key, logoutTimeout);
        this.logoutTimeout = logoutTimeout;

        ServiceUrlSetting overrideWebserviceUrl = new ServiceUrlSetting("override_webservice_url", "");
        settingsByKey.put(overrideWebserviceUrl.key, overrideWebserviceUrl);
        this.overrideWebserviceUrl = overrideWebserviceUrl;

        Setting<Boolean> useNotifications = new Setting<>("brugNotifikationer", false);
        settingsByKey.put(useNotifications.key, useNotifications);
        this.useNotifications = useNotifications;

        Setting<Boolean> useSound = new Setting<>("brugLyd", false);
        settingsByKey.put(useSound.key, useSound);
        this.useSound = useSound;

        Setting<Boolean> useToast = new Setting<>("brugToast", false);
        settingsByKey.put(useToast.key, useToast);
        this.useToast = useToast;

        Setting<Integer> toastSeconds = new Setting<>("toastSekunder", 5);
        settingsByKey.put(toastSeconds.key, toastSeconds);
        this.toastSeconds = toastSeconds;

        // The key-only constructor sets readOnly to true and the value to Boolean.FALSE, and any
        // later setValue puts the default back, so this setting stays false.
        Setting<Boolean> useGpsReadings = new Setting<>("brugGPSReadings");
        settingsByKey.put(useGpsReadings.key, useGpsReadings);
        this.useGpsReadings = useGpsReadings;

        Setting<Boolean> useGoogleMap = new Setting<>("brugGoogleMap", false);
        settingsByKey.put(useGoogleMap.key, useGoogleMap);
        this.useGoogleMap = useGoogleMap;

        Setting<Boolean> showNumber = new Setting<>("visNummer", false);
        settingsByKey.put(showNumber.key, showNumber);
        this.showNumber = showNumber;

        Setting<NavigationType> navigationType = new Setting<>("navigationsType", NavigationType.ntModerneIndirekte);
        settingsByKey.put(navigationType.key, navigationType);
        this.navigationType = navigationType;

        Setting<Boolean> useCheckInOut = new Setting<>("brugCheckIndUd");
        settingsByKey.put(useCheckInOut.key, useCheckInOut);
        this.useCheckInOut = useCheckInOut;

        Setting<Boolean> useMultipleCheckInOut = new Setting<>("brugFlereCheckIndUd");
        settingsByKey.put(useMultipleCheckInOut.key, useMultipleCheckInOut);
        this.useMultipleCheckInOut = useMultipleCheckInOut;

        // The resource is read once, here, and the setting keeps that number as its default and
        // initial value even if the resource would resolve differently later.
        Setting<Integer> overviewTextSize = new Setting<>("overview_textsize_px", context.getResources().getInteger(R.integer.overview_textsize_px));
        settingsByKey.put(overviewTextSize.key, overviewTextSize);
        this.overviewTextSize = overviewTextSize;

        Setting<Integer> orderTextSize = new Setting<>("order_textsize_px", context.getResources().getInteger(R.integer.order_textsize_px));
        settingsByKey.put(orderTextSize.key, orderTextSize);
        this.orderTextSize = orderTextSize;

        Setting<Integer> detailsTextSizeRelative = new Setting<>("deltails_textsize_relative", context.getResources().getInteger(R.integer.details_textsize_relative));
        settingsByKey.put(detailsTextSizeRelative.key, detailsTextSizeRelative);
        this.detailsTextSizeRelative = detailsTextSizeRelative;
    }
}
