package io.zalnetia.core.directoryService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.BlockKey;
import io.zalnetia.InodeMapper;
import io.zalnetia.KeyRangeResolver;
import io.zalnetia.TrashInodes;
import io.zalnetia.common.JsonStreamReader;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentInfo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules the namespace walk rests on: trash counterparts, tree cursors and block keys. */
class DirectoryTreeTest {

    @Test
    void trashCounterpartsMapBothWays() {
        long live = 42L;
        long trash = TrashInodes.toTrashInode(live);
        assertTrue(TrashInodes.isTrashInode(trash));
        assertFalse(TrashInodes.isTrashInode(live));
        assertEquals(trash, TrashInodes.counterpartInode(live));
        assertEquals(live, TrashInodes.counterpartInode(trash));
        assertEquals(live, TrashInodes.toLiveInode(trash));
        assertEquals(live, InodeMapper.toStorageInode(trash));

        long ctime = 1_700_000_000_000L;
        long marked = TrashInodes.toTrashCtime(ctime);
        assertTrue(TrashInodes.isMarkedTime(marked));
        assertEquals(ctime, TrashInodes.unmarkTime(marked));

        assertEquals("report.txt", TrashInodes.originalName("report.txt~3"));
        assertEquals("a~b", TrashInodes.originalName("a~b"));
        assertEquals("/vol/dir/report.txt", TrashInodes.toObjectKey("/vol/dir/report.txt~1"));
        assertEquals(TrashInodes.TRASH_ROOT + "/a/b", TrashInodes.toTrashPath("/a/b"));
    }

    @Test
    void childIteratorWalksSiblingsAndChildren() throws Exception {
        byte[] data = "[[[1,\"a\"],[[[2,\"b\"],[]]]],[[3,\"c\"],[]]]".getBytes(StandardCharsets.UTF_8);
        BuildContext root = ParsedTree.parse(data, new JsonStreamReader(data));

        List<String> top = new ArrayList<>();
        BuildContext firstChildren = null;
        for (ChildIterator it = new ChildIterator(root); it.hasNext(); ) {
            ChildIterator.ChildRef ref = it.next();
            top.add(ref.getEntry().get(1).asText());
            if (firstChildren == null) {
                firstChildren = ref.getContext();
            }
        }
        assertEquals(List.of("a", "c"), top);

        ChildIterator below = new ChildIterator(firstChildren);
        assertEquals("b", below.next().getEntry().get(1).asText());
        assertFalse(below.hasNext());
        assertFalse(new ChildIterator(BuildContext.create()).hasNext());
    }

    @Test
    void blockKeyReadsVersionIdsAndKeepsTheHash() {
        BlockKey key = new BlockKey("7_2_9", "h1");
        assertEquals(7L, key.getInode());
        assertEquals(2, key.getBlockNumber());
        assertEquals(9L, key.getVersion());
        assertEquals(new BlockKey("7_2_9", "h1"), key);
        assertFalse(key.equals(new BlockKey("7_2_9", "h2")));
        assertEquals("7_2_9", BlockKey.formatVersionId(7L, 2, 9L));
    }

    @Test
    void onlyKeysOfDownloadedDonorsMakeATaker() {
        Map<Integer, FragmentInfo> donors = Map.of(
                1, new FragmentInfo(Set.of(0), false),
                2, new FragmentInfo(Set.of(3), true),
                4, new FragmentInfo(Set.of(0), false));
        Map<Integer, KeyRangeResolver.FragmentState> states = Map.of(
                0, new KeyRangeResolver.FragmentState(true, false),
                3, new KeyRangeResolver.FragmentState(false, true));
        assertEquals(Set.of(1), KeyRangeResolver.collectTakers(donors, states, Set.of(1, 2)));
    }
}
