package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentInfo;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Works out which fragments of a replaced fragment table took over keys that another fragment
 * held locally. Only a downloaded fragment holds keys locally, so only a downloaded donor
 * hands keys to the fragment whose new range now covers them.
 */
public final class KeyRangeResolver {

    /** The download state of one fragment index. */
    public record FragmentState(boolean downloaded, boolean toDownload) {
    }

    private KeyRangeResolver() {
    }

    /**
     * The indexes of the new table whose key range covers keys of another, downloaded fragment,
     * in ascending order.
     */
    public static Set<Integer> collectTakers(Map<Integer, FragmentInfo> changedDonors,
                                             Map<Integer, FragmentState> fragments,
                                             Set<Integer> newIndexes) {
        Set<Integer> takers = new TreeSet<>();
        for (Map.Entry<Integer, FragmentInfo> entry : changedDonors.entrySet()) {
            int index = entry.getKey();
            if (!newIndexes.contains(index)) {
                continue;
            }
            for (int donor : entry.getValue().getConflicts()) {
                FragmentState state = fragments.get(donor);
                if (donor != index && state != null && state.downloaded()) {
                    takers.add(index);
                    break;
                }
            }
        }
        return takers;
    }
}
