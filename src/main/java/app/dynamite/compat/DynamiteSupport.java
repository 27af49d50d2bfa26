/*
 * Static helpers used across the app: permission checks that also consult app ops, theme color
 * lookup, coroutine exception dispatch, sRGB luminance, bounded system property parsing and small
 * Kotlin and Room shims. The class-loader helpers form one chain: getDynamiteClassLoader caches
 * what findContextClassLoader reads from the thread that getOrCreateDynamiteThread finds or
 * starts. That chain shares the static cachedLoader and loaderThread fields. All three of its
 * methods lock the class monitor, so the lookup and the thread creation run one caller at a time.
 * isLightColor keeps a per-thread scratch array and so needs no lock.
 */
package app.dynamite.compat;

import androidx.appcompat.widget.WithHint;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.DBUtil;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.google.android.material.resources.MaterialAttributes;

import java.io.File;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Objects;

import kotlin.ResultKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;
import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlinx.coroutines.CoroutineExceptionHandlerImplKt;

import ssd.android.preferences.AppPreferences;
import ssd.android.preferences.PropertiesFileStore;
import ssd.android.preferences.SharedPrefsStore;
import ssd.android.preferences.Setting;

public class DynamiteSupport {

    /**
     * Set once a non-null context class loader is found; while it is null, getDynamiteClassLoader
     * repeats the lookup.
     */
    public static volatile ClassLoader cachedLoader;
    /**
     * The thread whose context class loader is read. It is assigned on the first successful
     * find-or-create and then reused without checking that it is still alive.
     */
    public static volatile Thread loaderThread;
    public static Object sharedState;
    /**
     * Per-thread scratch for the XYZ triple that isLightColor computes, so repeated calls allocate
     * only once per thread.
     */
    private static final ThreadLocal<double[]> TEMP_ARRAY = new ThreadLocal<>();

    /**
     * Returns PERMISSION_GRANTED, PERMISSION_DENIED or -2. The runtime permission is checked for
     * this process's pid and uid; if it is not denied, the matching app op, when one exists, must
     * also be allowed. A permission with no app op counts as granted once the runtime check
     * passes, and so does any permission before API 23, where permissionToOp is not called.
     * Example: a granted location permission whose op mode is ignored returns -2.
     */
    public static int checkAppPermission(Context ctx, String permission) {
        int pid = Process.myPid();
        int uid = Process.myUid();
        String packageName = ctx.getPackageName();
        int perm = ctx.checkPermission(permission, pid, uid);
        if (perm != PackageManager.PERMISSION_DENIED) {
            String op = Build.VERSION.SDK_INT >= 23 ? AppOpsManager.permissionToOp(permission) : null;
            if (op != null) {
                if (packageName == null) {
                    // A missing package name falls back to the first package sharing this uid; a
                    // uid with no packages is denied.
                    String[] packagesForUid = ctx.getPackageManager().getPackagesForUid(uid);
                    if (packagesForUid == null || packagesForUid.length <= 0) {
                        return PackageManager.PERMISSION_DENIED;
                    }
                    packageName = packagesForUid[0];
                }
                int currentUid = Process.myUid();
                String currentPackage = ctx.getPackageName();
                int opResult;
                // Both uids come from this process, so this branch is taken exactly when the
                // context reported a package name; a name taken from the uid lookup fails the
                // match against the null context name.
                if (currentUid == uid && Objects.equals(currentPackage, packageName)) {
                    if (Build.VERSION.SDK_INT >= 29) {
                        AppOpsManager appOpsManager = ctx.getSystemService(AppOpsManager.class);
                        // On API 29 and later the op is checked without noting it. The first check
                        // is for the Binder calling uid and, only if that is allowed, the second
                        // is for this uid under the op package name; both must allow.
                        opResult = appOpsManager.checkOpNoThrow(op, Binder.getCallingUid(), packageName);
                        if (opResult == AppOpsManager.MODE_ALLOWED) {
                            opResult = appOpsManager.checkOpNoThrow(op, uid, ctx.getOpPackageName());
                        }
                    } else if (Build.VERSION.SDK_INT >= 23) {
                        // On API 23 to 28 the op is noted as a proxy operation for the package,
                        // which records the access as well as checking it.
                        opResult = ctx.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
                    } else {
                        return -2;
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        opResult = ctx.getSystemService(AppOpsManager.class).noteProxyOpNoThrow(op, packageName);
                    } else {
                        return -2;
                    }
                }
                // -2 means the app op denies the permission
                if (opResult == AppOpsManager.MODE_ALLOWED) {
                    perm = PackageManager.PERMISSION_GRANTED;
                } else {
                    perm = -2;
                }
            } else {
                perm = PackageManager.PERMISSION_GRANTED;
            }
        }
        return perm;
    }

    /**
     * Wraps a non-null throwable in the boxed form a failed Kotlin Result takes.
     */
    public static final Object wrapException(Throwable exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        return ResultKt.createFailure(exception);
    }

    /**
     * Straight-line distance between two points via Math.hypot, which avoids overflow in the
     * squared terms; for (0,0) and (3,4) it is 5.
     */
    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    public static Date toDate(Long millis) {
        if (millis == null) {
            return null;
        }
        return new Date(millis);
    }

    /**
     * When the attribute resolves to a resource reference, the color is loaded from that resource;
     * otherwise the inline data value is returned as is. An unresolved attribute yields
     * defaultValue.
     */
    public static int resolveThemeInt(Context context, int attr, int defaultValue) {
        TypedValue resolveAttr = MaterialAttributes.resolve(context, attr);
        if (resolveAttr != null) {
            int resourceId = resolveAttr.resourceId;
            if (resourceId != 0) {
                return ContextCompat.getColor(context, resourceId);
            }
            return resolveAttr.data;
        }
        return defaultValue;
    }

    /**
     * Same lookup as resolveThemeInt, but a missing attribute throws instead of defaulting, with
     * the view's class name in the error.
     */
    public static int resolveViewThemeInt(View view, int attr) {
        Context context = view.getContext();
        TypedValue resolveAttrForView = MaterialAttributes.resolveTypedValueOrThrow(view.getContext(), attr, view.getClass().getCanonicalName());
        int resourceId = resolveAttrForView.resourceId;
        if (resourceId != 0) {
            return ContextCompat.getColor(context, resourceId);
        }
        return resolveAttrForView.data;
    }

    /**
     * Rethrows only errors a caller must not swallow: VM errors such as OutOfMemoryError,
     * ThreadDeath and linkage errors. Any other throwable returns normally so the caller can
     * handle it.
     */
    public static void rethrowFatal(Throwable throwable) {
        if (throwable instanceof VirtualMachineError) {
            throw (VirtualMachineError) throwable;
        }
        if (throwable instanceof ThreadDeath) {
            throw (ThreadDeath) throwable;
        }
        if (throwable instanceof LinkageError) {
            throw (LinkageError) throwable;
        }
    }

    /**
     * Maps a primitive KClass to its wrapper, for example int to Integer and void to Void, and
     * returns any other class unchanged. The cast requires a KClass backed by
     * ClassBasedDeclarationContainer.
     */
    public static final Class toBoxedClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class<?> javaClass = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (javaClass.isPrimitive()) {
            switch (javaClass.getName()) {
                case "boolean":
                    javaClass = Boolean.class;
                    break;
                case "byte":
                    javaClass = Byte.class;
                    break;
                case "char":
                    javaClass = Character.class;
                    break;
                case "double":
                    javaClass = Double.class;
                    break;
                case "float":
                    javaClass = Float.class;
                    break;
                case "int":
                    javaClass = Integer.class;
                    break;
                case "long":
                    javaClass = Long.class;
                    break;
                case "short":
                    javaClass = Short.class;
                    break;
                case "void":
                    javaClass = Void.class;
                    break;
                default:
                    break;
            }
        }
        return javaClass;
    }

    /**
     * When the handler itself throws a different exception, that exception is wrapped and the
     * original is attached as suppressed. Both that case and the no-handler case end in
     * handleCoroutineExceptionImpl.
     */
    public static final void handleCoroutineException(CoroutineContext coroutineContext, Throwable exception) {
        try {
            // A handler that returns normally completes the handling; the default path runs only
            // when there is no handler or the handler throws.
            CoroutineExceptionHandler handler = coroutineContext.get(CoroutineExceptionHandler.Key);
            if (handler != null) {
                handler.handleException(coroutineContext, exception);
                return;
            }
        } catch (Throwable handlerException) {
            // If the handler rethrew the same exception object, it is forwarded unwrapped.
            if (exception != handlerException) {
                RuntimeException runtimeException = new RuntimeException("Exception while trying to handle coroutine exception", handlerException);
                runtimeException.addSuppressed(exception);
                exception = runtimeException;
            }
            CoroutineExceptionHandlerImplKt.handleCoroutineExceptionImpl(coroutineContext, exception);
            return;
        }
        CoroutineExceptionHandlerImplKt.handleCoroutineExceptionImpl(coroutineContext, exception);
    }

    /**
     * Light means relative luminance above 50 percent. Each channel is linearised with the sRGB
     * curve, and Y is then the weighted sum with weights 0.2126, 0.7152 and 0.0722. Example: grey
     * 0x808080 gives 128/255 ≈ 0.502, linear ≈ 0.216 and Y ≈ 21.6, so it is dark; white gives Y =
     * 100, so it is light. Alpha plays no part, except that the whole value 0 returns false at
     * once.
     */
    public static boolean isLightColor(int color) {
        if (color == 0) {
            return false;
        }
        double[] xyz = TEMP_ARRAY.get();
        if (xyz == null) {
            xyz = new double[3];
            TEMP_ARRAY.set(xyz);
        }
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        if (xyz.length != 3) {
            throw new IllegalArgumentException("outXyz must have a length of 3.");
        }
        double redValue = red / 255.0d;
        double linearRed = redValue < 0.04045d ? redValue / 12.92d : Math.pow((redValue + 0.055d) / 1.055d, 2.4d);
        double greenValue = green / 255.0d;
        double linearGreen = greenValue < 0.04045d ? greenValue / 12.92d : Math.pow((greenValue + 0.055d) / 1.055d, 2.4d);
        double blueValue = blue / 255.0d;
        double linearBlue = blueValue < 0.04045d ? blueValue / 12.92d : Math.pow((blueValue + 0.055d) / 1.055d, 2.4d);
        // X and Z are stored in the scratch array, but only Y decides the result.
        xyz[0] = ((linearBlue * 0.1805d) + ((linearGreen * 0.3576d) + (linearRed * 0.4124d))) * 100.0d;
        double luminance = ((linearBlue * 0.0722d) + ((linearGreen * 0.7152d) + (linearRed * 0.2126d))) * 100.0d;
        xyz[1] = luminance;
        xyz[2] = ((linearBlue * 0.9505d) + ((linearGreen * 0.1192d) + (linearRed * 0.0193d))) * 100.0d;
        return (luminance / 100.0d) > 0.5d;
    }

    /**
     * An input type of zero means no text input, so any other value counts.
     */
    public static boolean hasInputType(EditText editText) {
        return editText.getInputType() != 0;
    }

    public void setVisibleState(boolean value) {
    }

    public void setEnabledState(boolean value) {
    }

    public void onLayoutUnsupported(float first, float second, Object target) {
        // Always throws NullPointerException.
        throw null;
    }

    /**
     * Scales the overlay's own alpha by alphaFactor, rounds it, then composites the overlay over
     * baseColor. Example: overlay alpha 200 with factor 0.5 becomes alpha 100, a partial tint,
     * while factor 0 leaves baseColor unchanged.
     */
    public static int blendColorAlpha(int baseColor, int overlayColor, float alphaFactor) {
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlayColor, Math.round(Color.alpha(overlayColor) * alphaFactor)), baseColor);
    }

    /**
     * The properties file is deleted once its settings are saved, so the migration runs only once.
     * Failures are swallowed and a fresh store is always returned.
     */
    public static SharedPrefsStore loadFsDriverPreferences(Context context) {
        try {
            // Migrates settings from fsdriver.properties when that file exists
            File path = new File(context.getFilesDir().getPath() + "/fsdriver.properties");
            if (path.exists()) {
                PropertiesFileStore loader = new PropertiesFileStore(context);
                loader.loadProperties();
                AppPreferences prefs = loader.store;
                SharedPrefsStore store = new SharedPrefsStore(context, prefs);
                // The overridden web service URL is reset to its default before saving, so the
                // migration never carries it over.
                Setting setting = prefs.overrideWebserviceUrl;
                setting.value = setting.defaultValue;
                store.saveAll();
                // Deletion comes after saveAll, so if loading or saving throws, the file stays and
                // the migration is tried again on the next call.
                path.delete();
            }
        } catch (Exception e) {
        }
        return new SharedPrefsStore(context);
    }

    /**
     * Only a missing hint is filled, and only when a connection exists. The search stops at the
     * first WithHint ancestor or at the first non-View parent.
     */
    public static void applyHintText(View view, EditorInfo editorInfo, InputConnection inputConnection) {
        if (inputConnection != null && editorInfo.hintText == null) {
            for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
                if (parent instanceof WithHint) {
                    WithHint hintProvider = (WithHint) parent;
                    editorInfo.hintText = hintProvider.getHint();
                    return;
                }
            }
        }
    }

    /**
     * Runs the Room query with copying off and no cancellation signal; the caller is responsible
     * for closing the returned cursor.
     */
    public static final Cursor queryCursor(RoomDatabase db, RoomSQLiteQuery sqLiteQuery) {
        Intrinsics.checkNotNullParameter(db, "db");
        Intrinsics.checkNotNullParameter(sqLiteQuery, "sqLiteQuery");
        return DBUtil.query(db, sqLiteQuery, false, null);
    }

    /**
     * Nulls array[fromIndex] through array[toIndex - 1]. An empty or reversed range changes
     * nothing, and indexes outside the array throw.
     */
    public static final void clearRange(int fromIndex, int toIndex, Object[] array) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        while (fromIndex < toIndex) {
            array[fromIndex] = null;
            fromIndex++;
        }
    }

    /**
     * Returns defaultValue when the property is unset or a SecurityException blocks reading it. A
     * set value must parse as a decimal long within minValue..maxValue inclusive, otherwise
     * IllegalStateException is thrown; defaultValue itself is not range-checked.
     */
    public static final long getLongSystemProperty(String name, long defaultValue, long minValue, long maxValue) {
        String systemProperty = null;
        try {
            systemProperty = System.getProperty(name);
        } catch (SecurityException unused) {
        }
        if (systemProperty != null) {
            if (10 > new IntRange(2, 36).getLast()) {
                throw new IllegalArgumentException("radix 10 was not in valid range " + new IntRange(2, 36));
            }
            // Parse as a decimal long, leaving null when the text is not a valid number
            Long longOrNull = null;
            int length = systemProperty.length();
            parse:
            if (length != 0) {
                // start assumes a sign character and is reset to 0 when the first char is not
                // below '0'. A lone sign, or any other char below '0', gives no number.
                int start = 1;
                boolean negative = false;
                char firstChar = systemProperty.charAt(0);
                long limit = -Long.MAX_VALUE;
                if (firstChar < '0') {
                    if (length == 1) {
                        break parse;
                    }
                    if (firstChar == '-') {
                        negative = true;
                        limit = Long.MIN_VALUE;
                    } else if (firstChar != '+') {
                        break parse;
                    }
                } else {
                    start = 0;
                }
                // Long.MIN_VALUE / 36, replaced by limit / 10 once it is passed
                long limitBeforeMul = -256204778801521550L;
                // Digits are accumulated as a negative value so that Long.MIN_VALUE, which has no
                // positive counterpart, can be parsed. limit is -Long.MAX_VALUE for positive text
                // and Long.MIN_VALUE for negative text.
                long result = 0L;
                for (int i = start; i < length; i++) {
                    int digit = Character.digit((int) systemProperty.charAt(i), 10);
                    if (digit < 0) {
                        break parse;
                    }
                    // The first time result falls below the coarse bound, that bound is replaced
                    // by the exact limit / 10. Falling below that bound as well means the next
                    // multiply would overflow.
                    if (result < limitBeforeMul) {
                        if (limitBeforeMul != -256204778801521550L) {
                            break parse;
                        }
                        limitBeforeMul = limit / 10;
                        if (result < limitBeforeMul) {
                            break parse;
                        }
                    }
                    result *= 10;
                    // Checks that subtracting the digit stays within limit. Example: for
                    // 9223372036854775808 the last step has result -9223372036854775800 against
                    // limit + 8 = -9223372036854775799, so it overflows and no number is returned.
                    // With a leading minus the limit is Long.MIN_VALUE, and the same digits give
                    // exactly Long.MIN_VALUE.
                    if (result < limit + digit) {
                        break parse;
                    }
                    result -= digit;
                }
                // For positive text the accumulated value is negated back; for negative text it is
                // kept.
                longOrNull = negative ? Long.valueOf(result) : Long.valueOf(-result);
            }
            if (longOrNull == null) {
                throw new IllegalStateException(("System property '" + name + "' has unrecognized value '" + systemProperty + "'").toString());
            }
            defaultValue = longOrNull.longValue();
            if (minValue > defaultValue || defaultValue > maxValue) {
                throw new IllegalStateException(("System property '" + name + "' should be in range " + minValue + ".." + maxValue + ", but is '" + defaultValue + "'").toString());
            }
        }
        return defaultValue;
    }

    /**
     * The bounds and the default are all ints, so the value returned by getLongSystemProperty fits
     * and the cast is exact. Example: mask 12 widens the range to 1..Integer.MAX_VALUE.
     */
    public static int getIntSystemProperty(String name, int defaultValue, int minValue, int maxValue, int defaultsMask) {
        // Bits 4 and 8 of defaultsMask select the default minimum and maximum
        return (int) getLongSystemProperty(name, defaultValue, (defaultsMask & 4) != 0 ? 1 : minValue, (defaultsMask & 8) != 0 ? Integer.MAX_VALUE : maxValue);
    }

    /**
     * Zero and negative values are rejected, and the message names the argument.
     */
    public static void requirePositive(String name, int value) {
        if (value <= 0) {
            throw new IllegalArgumentException(name + " > 0 required but it was " + value);
        }
    }

    /**
     * Each call returns a new empty set that iterates in insertion order.
     */
    public Object newLinkedHashSet() {
        return new LinkedHashSet<>();
    }

    /**
     * Caches only a non-null loader, so while the dynamite thread has no context class loader,
     * each call repeats the lookup.
     */
    public static synchronized ClassLoader getDynamiteClassLoader() {
        if (cachedLoader == null) {
            cachedLoader = findContextClassLoader();
        }
        return cachedLoader;
    }

    /**
     * The read holds the thread's monitor as well as the class lock. A thread made by
     * getOrCreateDynamiteThread starts with a null context class loader, so the result is null
     * until a loader is set on it, while a thread found by name keeps whatever loader it has. When
     * no thread can be found or made, loaderThread stays null, so a later call tries again.
     */
    public static synchronized ClassLoader findContextClassLoader() {
        ClassLoader contextClassLoader;
        if (loaderThread == null) {
            loaderThread = getOrCreateDynamiteThread();
            if (loaderThread == null) {
                return null;
            }
        }
        synchronized (loaderThread) {
            try {
                contextClassLoader = loaderThread.getContextClassLoader();
            } catch (SecurityException e) {
                // A SecurityException is logged and treated as having no loader.
                String message = String.valueOf(e.getMessage());
                Log.w("DynamiteLoaderV2CL",
                        "Failed to get thread context classloader ".concat(message));
                contextClassLoader = null;
            }
        }
        return contextClassLoader;
    }

    /**
     * Looks under the main thread's group for a group named dynamiteLoader and, within it, a
     * thread named GmsDynamite, creating either when it is missing. Finding them by name lets a
     * group or thread made earlier in the process be reused instead of duplicated. Returns null
     * when the main thread has no group, or when a SecurityException is thrown before a thread is
     * assigned.
     */
    public static synchronized Thread getOrCreateDynamiteThread() {
        ThreadGroup rootThreadGroup = Looper.getMainLooper().getThread().getThreadGroup();
        if (rootThreadGroup == null) {
            return null;
        }
        ThreadGroup packageThreadGroup;
        Thread thread = null;
        // Void.class serves as the lock, a monitor that any code in the process can also take, so
        // the search and creation are serialised beyond this class's own lock.
        synchronized (Void.class) {
            try {
                int activeGroupCount = rootThreadGroup.activeGroupCount();
                // The arrays are sized from the active counts at that moment, and enumerate fills
                // at most that many entries.
                ThreadGroup[] threadGroups = new ThreadGroup[activeGroupCount];
                rootThreadGroup.enumerate(threadGroups);
                for (int i = 0; ; i++) {
                    if (i >= activeGroupCount) {
                        packageThreadGroup = null;
                        break;
                    }
                    packageThreadGroup = threadGroups[i];
                    if ("dynamiteLoader".equals(packageThreadGroup.getName())) {
                        break;
                    }
                }
                if (packageThreadGroup == null) {
                    packageThreadGroup = new ThreadGroup(rootThreadGroup, "dynamiteLoader");
                }
                int activeCount = packageThreadGroup.activeCount();
                Thread[] threads = new Thread[activeCount];
                packageThreadGroup.enumerate(threads);
                Thread existingThread;
                int j = 0;
                while (true) {
                    if (j >= activeCount) {
                        existingThread = null;
                        break;
                    }
                    existingThread = threads[j];
                    if ("GmsDynamite".equals(existingThread.getName())) {
                        break;
                    } else {
                        j++;
                    }
                }
                thread = existingThread;
                if (thread == null) {
                    thread = new DynamiteThread(packageThreadGroup, "GmsDynamite");
                    // Cleared before start, so the thread does not inherit the creating thread's
                    // context class loader.
                    thread.setContextClassLoader(null);
                    thread.start();
                }
            } catch (SecurityException e) {
                String message = String.valueOf(e.getMessage());
                Log.w("DynamiteLoaderV2CL", "Failed to enumerate thread/threadgroup ".concat(message));
            }
        }
        return thread;
    }
}
