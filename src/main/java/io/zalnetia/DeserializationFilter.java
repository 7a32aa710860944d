/*
 * Installs one JVM-wide ObjectInputFilter that checks every deserialized class by its name. Array
 * types are unwrapped to their element type first. Primitives, an exact-name allowlist and
 * io.zalnetia classes are then allowed, and every other class is rejected. Each rejected class
 * name is logged once with a stack trace, so the code path that tried to deserialize it can be
 * found. The JDK allows the process-wide filter to be set only once, so install must run a single
 * time and before deserialization starts.
 */
package io.zalnetia;

import static io.zalnetia.common.Loggers.systemLogger;

import java.io.ObjectInputFilter;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide filter for Java deserialization. It allows primitives, the listed classes and
 * anything under io.zalnetia, and rejects the rest.
 */
public final class DeserializationFilter {

    /**
     * When false, unlisted classes are still logged but allowed instead of rejected, and the log
     * message then omits the "; rejected" suffix.
     */
    private static final boolean ENABLED = true;

    /**
     * Matching is by exact class name, so subclasses of these classes are not allowed unless they
     * are listed themselves.
     */
    private static final Set<String> ALLOWED_CLASSES = Set.of(
            "java.lang.String", "java.lang.Enum", "java.lang.Number",
            "java.lang.Boolean", "java.lang.Byte", "java.lang.Character",
            "java.lang.Short", "java.lang.Integer", "java.lang.Long",
            "java.lang.Float", "java.lang.Double",
            "java.security.KeyRep", "java.security.KeyRep$Type",
            "sun.security.rsa.RSAPublicKeyImpl",
            "java.util.ArrayList", "java.util.HashMap", "java.util.LinkedHashMap", "java.util.HashSet",
            "jec.ReedSolInfo"
    );

    private static final String ZALNETIA_PACKAGE_PREFIX = "io.zalnetia.";

    /**
     * A concurrent set because the filter can run on any thread that deserializes. add returning
     * true is what limits the warning to the first sighting of each class.
     */
    private static final Set<String> rejectedClasses = ConcurrentHashMap.newKeySet();

    private DeserializationFilter() {
    }

    /**
     * ObjectInputFilter.Config.setSerialFilter throws IllegalStateException if a process-wide
     * filter is already set.
     */
    public static void install() {
        ObjectInputFilter.Config.setSerialFilter(DeserializationFilter::filter);
    }

    private static ObjectInputFilter.Status filter(ObjectInputFilter.FilterInfo info) {
        Class<?> serialClass = info.serialClass();
        // The JDK also calls the filter for checks that involve no class, such as depth or
        // reference counts. UNDECIDED leaves those checks to other limits.
        if (serialClass == null) {
            return ObjectInputFilter.Status.UNDECIDED;
        }

        // Unwrapping means String[][] is judged as String, and int[] reaches the primitive check
        // as int.
        while (serialClass.isArray()) {
            serialClass = serialClass.getComponentType();
        }

        String className = serialClass.getName();

        if (serialClass.isPrimitive()) {
            return ObjectInputFilter.Status.ALLOWED;
        }

        if (ALLOWED_CLASSES.contains(className)) {
            return ObjectInputFilter.Status.ALLOWED;
        }

        // A prefix match with a trailing dot, so a package merely named io.zalnetiaX does not
        // match.
        if (className.startsWith("io.zalnetia.")) {
            return ObjectInputFilter.Status.ALLOWED;
        }

        if (rejectedClasses.add(className)) {
            systemLogger.warn(
                    "Deserializing {}, which is not in the allowlist{}",
                    className,
                    ENABLED ? "; rejected" : "",
                    new Exception("Stack of the deserialization")
            );
        }

        // Only reached for classes that match none of the rules above.
        return ENABLED
                ? ObjectInputFilter.Status.REJECTED
                : ObjectInputFilter.Status.ALLOWED;
    }
}
