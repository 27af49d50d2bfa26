/*
 * A named setting holding a current value, a changeable default and a fixed initial value, plus
 * read-only and managed flags. Equality and hashing use only the key, so two instances with the
 * same key are equal whatever their values.
 */
package ssd.android.preferences;

import java.util.Objects;

public class Setting<T> {
    public final String key;
    public T defaultValue;
    public final T initialValue;
    public T value;
    public boolean readOnly;
    public boolean managed;

    public Setting(String key) {
        // Casts Boolean.FALSE to T without a check, so reading value as any type other than
        // Boolean fails where it is used.
        this(key, (T) Boolean.FALSE);
        this.readOnly = true;
    }

    /**
     * On a read-only setting the argument is ignored and the default is restored. The managed flag
     * is not touched here.
     */
    public void setValue(T value) {
        if (readOnly) {
            this.value = defaultValue;
        } else {
            this.value = value;
        }
    }

    public Setting(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.initialValue = defaultValue;
        this.value = defaultValue;
        this.readOnly = false;
        this.managed = false;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        Setting<?> setting = (Setting<?>) o;
        return this.key.equals(setting.key);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(key);
    }
}
