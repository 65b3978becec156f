/*
 * Adds one throwable to another as suppressed by calling Throwable.addSuppressed through
 * reflection. The method is looked up once, in the static initializer of the nested holder, which
 * the JVM runs on the first call; if none is found the call does nothing, and errors from the call
 * are rethrown unchecked. createStrategy just returns a new FallbackThreadLocalRandom.
 */
package app.random.source;

import java.lang.reflect.Method;
import java.util.Objects;

import kotlin.collections.ArraysKt;
import kotlin.random.FallbackThreadLocalRandom;
import kotlin.random.Random;

public class SuppressionHelper {

    public void addSuppressed(Throwable cause, Throwable exception) {
        try {
            // Null means the scan found no match.
            if (SuppressedMethods.addSuppressedMethod != null) {
                // invoke wraps what addSuppressed throws in InvocationTargetException; that
                // wrapper is what gets rethrown.
                SuppressedMethods.addSuppressedMethod.invoke(cause, exception);
            }
        } catch (Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable without having to declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class SuppressedMethods {
        public static final SuppressedMethods INSTANCE;
        public static final Method addSuppressedMethod;
        public static final Method getSuppressedMethod;

        static {
            INSTANCE = new SuppressedMethods();
            Method[] throwableMethods = Throwable.class.getMethods();
            Method addSuppressed = null;
            for (Method method : throwableMethods) {
                // singleOrNull yields the sole parameter type, or null when there are zero or
                // several, so only the one-argument overload taking exactly Throwable matches.
                if (Objects.equals(method.getName(), "addSuppressed") &&
                     Objects.equals(ArraysKt.singleOrNull(method.getParameterTypes()), Throwable.class)) {
                    addSuppressed = method;
                    break;
                }
            }
            addSuppressedMethod = addSuppressed;
            Method getSuppressed = null;
            int i = 0;
            while (true) {
                if (i >= throwableMethods.length) break;
                Method method = throwableMethods[i];
                if (Objects.equals(method.getName(), "getSuppressed")) {
                    getSuppressed = method;
                    break;
                }
                i++;
            }
            getSuppressedMethod = getSuppressed;
        }
    }

    public Random createStrategy() {
        return new FallbackThreadLocalRandom();
    }
}
