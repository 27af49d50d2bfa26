package ssd.android.preferences;

/**
 * Setting whose stored value falls back to the default when given the built-in service address.
 */
public final class ServiceUrlSetting extends Setting {
    @Override
    public final void setValue(Object value) {
        // The value must be a non-null String; null fails at trim().
        String val = (String) value;
        // The built-in service address is stored as the default value instead of as an override
        String stored = (String) defaultValue;
        if (!app.fleet.SoapClient.DEFAULT_URL.equals(val.trim()))
            stored = val;
        super.setValue(stored);
    }

    public ServiceUrlSetting(String key, Object defaultValue) {
        super(key, defaultValue);
    }
}
