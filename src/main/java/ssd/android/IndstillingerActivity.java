/*
 * Builds the settings screen from a fixed list of AppPreferences settings, pairing each Setting
 * with an editor View made for it. The two lists `settings` and `editors` share their indices.
 * onCreate loads the SharedPrefsStore and creates one label and one editor per setting. The back
 * callback and every other exit go through finish(), which runs saveSettings() first. saveSettings
 * walks the same lists, writes the edited values back into the Setting objects, saves the whole
 * store and turns the changed settings into the bit flags given to setResult.
 */
package ssd.android;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Objects;

import ssd.android.preferences.AppPreferences;
import ssd.android.preferences.Setting;
import ssd.android.preferences.SharedPrefsStore;

/**
 * Settings screen: one row per AppPreferences setting with its current value, editable unless the
 * setting is read-only. Leaving the screen saves the store and returns the flags
 * FSDriverActivity.onActivityResult(100) reads: 1 = phone, account, key or service URL changed,
 * 2 = map setting changed.
 */
public class IndstillingerActivity extends AppCompatActivity {

    /**
     * Null until onCreate runs; finish() checks for this, so an activity closed before creation
     * saves nothing and sets no result.
     */
    public SharedPrefsStore preferences;

    /**
     * Parallel to editors: index i of both lists belongs to the same row, which saveSettings
     * relies on.
     */
    private final ArrayList<Setting> settings = new ArrayList<>();

    /**
     * Holds a CheckBox, Spinner or EditText per setting; saveSettings picks how to read each one
     * from its concrete class.
     */
    private final ArrayList<View> editors = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_indstillinger);

        // The caller saved its settings before starting this screen, so the stored values are current.
        preferences = new SharedPrefsStore(this);
        preferences.loadAll();
        AppPreferences store = preferences.store;
        // The order of this array is the order of the rows on screen; a setting left out of it
        // gets no row and is never changed here.
        Setting[] all = {store.gsmNumber, store.accountName, store.password, store.overrideWebserviceUrl,
                store.logoutTimeout, store.useNotifications, store.useSound, store.useToast, store.toastSeconds,
                store.useGpsReadings, store.useGoogleMap, store.showNumber, store.navigationType,
                store.useCheckInOut, store.useMultipleCheckInOut, store.overviewTextSize, store.orderTextSize,
                store.detailsTextSizeRelative};

        LinearLayout list = findViewById(R.id.settingsList);
        for (Setting setting : all) {
            TextView label = new TextView(this);
            // The label shows the raw preference key, not a translated title.
            label.setText(setting.key);
            list.addView(label);

            // The type of the default picks the editor, as in SharedPrefsStore.
            Object defaultValue = setting.defaultValue;
            View editor;
            if (defaultValue instanceof Boolean) {
                CheckBox checkBox = new CheckBox(this);
                // Boolean.TRUE.equals treats a null value as unchecked.
                checkBox.setChecked(Boolean.TRUE.equals(setting.value));
                editor = checkBox;
            } else if (defaultValue instanceof Enum) {
                Spinner spinner = new Spinner(this);
                // The spinner holds every constant of the default's enum in declaration order, so
                // a position equals an ordinal; a null value falls back to the default's position.
                ArrayAdapter<Object> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,
                        ((Enum<?>) defaultValue).getDeclaringClass().getEnumConstants());
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                spinner.setSelection(((Enum<?>) (setting.value != null ? setting.value : defaultValue)).ordinal());
                editor = spinner;
            } else {
                EditText text = new EditText(this);
                text.setSingleLine(true);
                if (defaultValue instanceof Integer)
                    text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                else if (defaultValue instanceof Float)
                    text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // A null value shows as an empty field; for an Integer or Float setting, saving
                // then parses the empty text, which throws and keeps null.
                text.setText(setting.value == null ? "" : setting.value.toString());
                editor = text;
            }
            editor.setTag(setting.key);
            // Read-only editors are disabled, and saveSettings skips them by the same flag.
            editor.setEnabled(!setting.readOnly);
            list.addView(editor);

            settings.add(setting);
            editors.add(editor);
        }

        // Back leaves through finish(), which saves and sets the result.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    public void finish() {
        // setResult must run before super.finish() so the flags reach the caller.
        if (preferences != null)
            setResult(saveSettings());
        super.finish();
    }

    /**
     * Copies the edited values into the settings, saves the store and returns the change flags. A
     * number field that does not parse keeps the old value.
     */
    @SuppressWarnings("unchecked")
    public int saveSettings() {
        AppPreferences store = preferences.store;
        int flags = 0;
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            // Skipped settings are never compared, so a read-only setting never raises a flag.
            if (setting.readOnly)
                continue;
            View editor = editors.get(i);
            Object oldValue = setting.value;
            try {
                if (editor instanceof CheckBox) {
                    setting.setValue(((CheckBox) editor).isChecked());
                } else if (editor instanceof Spinner) {
                    // getSelectedItem returns the enum constant itself, because the adapter was
                    // filled with the constants.
                    setting.setValue(((Spinner) editor).getSelectedItem());
                } else {
                    String text = ((EditText) editor).getText().toString();
                    // Example: the text " 12 " trims to "12" and stores Integer 12, while "abc"
                    // throws NumberFormatException and the catch below keeps the old value.
                    if (setting.defaultValue instanceof Integer)
                        setting.setValue(Integer.valueOf(text.trim()));
                    else if (setting.defaultValue instanceof Float)
                        setting.setValue(Float.valueOf(text.trim()));
                    else
                        setting.setValue(text);
                }
            } catch (NumberFormatException e) {
                // not a number: the old value stays
            }
            // Objects.equals compares by value, so entering the same number again raises no flag;
            // editing accountName and useGoogleMap returns 1 | 2 = 3.
            if (!Objects.equals(oldValue, setting.value)) {
                if (setting == store.gsmNumber || setting == store.accountName || setting == store.password
                        || setting == store.overrideWebserviceUrl)
                    flags |= 1;
                if (setting == store.useGoogleMap)
                    flags |= 2;
            }
        }
        // The store is saved even when nothing changed.
        preferences.saveAll();
        return flags;
    }
}
