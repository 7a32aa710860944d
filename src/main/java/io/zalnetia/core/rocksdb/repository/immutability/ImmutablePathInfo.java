package io.zalnetia.core.rocksdb.repository.immutability;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The logged immutability operations of an object path, in log order and grouped per path.
 */
public class ImmutablePathInfo extends ImmutablePathLog {

    /** Collects the operations per path while the log is read. */
    public static final class Builder extends LinkedHashMap<String, List<ImmutablePathOperation>> {
    }

    private final Map<String, List<ImmutablePathOperation>> byPath;

    public ImmutablePathInfo(List<Entry> entries, Builder byPath) {
        super(entries);
        Map<String, List<ImmutablePathOperation>> copy = new LinkedHashMap<>();
        byPath.forEach((path, ops) -> copy.put(path, List.copyOf(ops)));
        this.byPath = copy;
    }

    public Map<String, List<ImmutablePathOperation>> getByPath() {
        return byPath;
    }

    public List<ImmutablePathOperation> getOperations(String path) {
        return byPath.getOrDefault(path, new ArrayList<>());
    }
}
