package app.typeref;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Objects;

import app.typeref.TypeUtils;

public class TypeReference<T> {
    public final Type type;
    public final Class<? super T> rawType;
    public final int typeHash;

    /**
     * Use only through a direct anonymous subclass, e.g. new TypeReference<List<String>>() {},
     * whose generic superclass carries the type argument; a raw or indirect subclass throws.
     */
    public TypeReference() {
        Type superclass = this.getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            ParameterizedType type = (ParameterizedType)superclass;
            if (type.getRawType() == TypeReference.class) {
                this.type = TypeUtils.canonicalize(type.getActualTypeArguments()[0]);
                this.rawType = (Class<? super T>) TypeUtils.getRawType(this.type);
                // The hash is computed once from the canonical type and is returned by hashCode;
                // equals compares the canonical types with TypeUtils.equals.
                this.typeHash = this.type.hashCode();
                return;
            }
        } else if (superclass == TypeReference.class) {
            throw new IllegalStateException("TypeToken must be created with a type argument: new TypeToken<...>() {}; When using code shrinkers (ProGuard, R8, ...) make sure that generic signatures are preserved.");
        }

        throw new IllegalStateException("Must only create direct subclasses of TypeToken");
    }

    public TypeReference(Type type) {
        // A null type is rejected before it is canonicalized.
        Objects.requireNonNull(type);
        this.type = TypeUtils.canonicalize(type);
        this.rawType = (Class<? super T>) TypeUtils.getRawType(this.type);
        this.typeHash = this.type.hashCode();
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof TypeReference) {
            TypeReference typeReference = (TypeReference)o;
            Type type = typeReference.type;
            return TypeUtils.equals(this.type, type);
        }

        return false;
    }

    @Override
    public final int hashCode() {
        return this.typeHash;
    }

    @Override
    public final String toString() {
        return TypeUtils.typeToString(this.type);
    }
}
