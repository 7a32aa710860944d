package io.zalnetia.core.nitritedb.migration.adaptor;

import com.esotericsoftware.kryo.util.DefaultClassResolver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Subclass of kryo default registry, allowing custom type-name -> class mapping.
 */
final class KryoClassResolver extends DefaultClassResolver {

    /**
     * A concurrent map, so registration and lookup may run on different threads.
     */
    private final Map<String, Class<?>> customTypes = new ConcurrentHashMap<>();

    void registerCustomType(String typeName, Class<?> type) {
        customTypes.put(typeName, type);
    }

    /**
     * Lets a class name stored in existing data, such as the Nitrite id name registered in
     * createKryo, resolve to a local class.
     */
    @Override
    protected Class<?> getTypeByName(final String className) {
        // custom mappings take precedence over the default lookup
        final Class<?> cached = this.customTypes.get(className);
        if (cached != null) {
            return cached;
        }
        return super.getTypeByName(className);
    }

}
