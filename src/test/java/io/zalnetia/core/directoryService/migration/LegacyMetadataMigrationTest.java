package io.zalnetia.core.directoryService.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zalnetia.AesEncryption;
import io.zalnetia.DataPlane;
import io.zalnetia.InodeAllocator;
import io.zalnetia.ZalnetiaSettings;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.model.Volume;
import io.zalnetia.common.AppDirs;
import io.zalnetia.common.util.CommonUtils;
import io.zalnetia.core.directoryService.ns.NamespaceInfo;
import io.zalnetia.core.general.FileSystemCore;
import io.zalnetia.core.general.RequestOrigin;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDBAdaptor;
import io.zalnetia.core.nitritedb.migration.adaptor.NitriteDocumentConverter;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteDocument;
import io.zalnetia.core.nitritedb.migration.nitriteTypes.NitriteId;
import io.zalnetia.core.nitritedb.migration.repository.OldMetadataRepository;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldChildrenBlockEntry;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldInodeNitriteIdPair;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A volume whose metadata still sits in the old (Nitrite-format) DB opens with its files in
 * its namespace, new nodes get inodes past the old ones, and the old DB is put aside.
 */
class LegacyMetadataMigrationTest {

    private static final String NODES = "org.zalnetia.core.nitritedb.metadata.NodeMetadata";
    private static final long ATIME = 1_700_000_002_000L;
    private static final long MTIME = 1_700_000_001_000L;

    @TempDir
    Path home;

    @Test
    void oldMetadataDbIsMigratedWhenTheVolumeOpens() throws Exception {
        String oldHome = System.getProperty("user.home");
        System.setProperty("zalnetia.junit_test", "true");
        System.setProperty("user.home", home.toString());
        try {
            var settings = new ZalnetiaSettings(false);
            settings.initSession("legacy-ns-" + UUID.randomUUID() + "@example.test",
                    KeyPairGenerator.getInstance("RSA").generateKeyPair(), List.of());
            settings.setMountPoint(home.resolve("mnt"));
            var mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            var data = mapper.readTree(Files.readString(Path.of("stubs/platform/platform-data.json")));
            SessionInfo session = mapper.treeToValue(data.get("accounts").get(0), SessionInfo.class);
            session.setRequestedAtNanos(System.nanoTime());
            // The volume was mounted on this client by the old version.
            Volume volume = session.getVolumes().get(0);
            volume.setIsMounted(true);
            volume.setPendingGrantees(null);
            SecretKey key = AesEncryption.aesKeyFromRawBytes(new byte[32]);
            writeOldMetadata(volume, key);

            var dataPlane = new DataPlane();
            dataPlane.startDataPlane(settings);
            try {
                FileSystemCore core = dataPlane.getVolume();
                core.getVolumeManager().putSecretKey(volume.getNamespaceId(), key);
                core.mount(session, null, false, false);

                String root = "/" + volume.getName();
                assertEquals(List.of("notes", "readme.txt"), core.listChildren(root).stream().map(FileNode::getName).sorted().toList());
                assertEquals(NodeType.DIR, core.getNode(root + "/notes", RequestOrigin.FE).getType());
                // The stored mode and size keep their meaning.
                var readme = core.getNode(root + "/readme.txt", RequestOrigin.FE).getMetadata();
                assertEquals(List.of(33188L, 0L), List.of(readme.getMode(), readme.getSize()));
                // So do its modification and access times.
                assertEquals(List.of(MTIME, ATIME), List.of(readme.getMtime(), readme.getAtime()));
                // A node made after the migration gets an inode past the old ones.
                long notes = core.getNode(root + "/notes", RequestOrigin.FE).getInode();
                assertTrue(core.createFile(root + "/new.txt", 0644, System.currentTimeMillis(), RequestOrigin.FE).getInode() > notes);
                assertFalse(OldMetadataRepository.hasOldDBData(AppDirs.getDbDir(), volume.getNamespaceId()));
            } finally {
                dataPlane.stopDataPlane();
            }
        } finally {
            CommonUtils.deleteRecursively(AppDirs.getSessionLocalDir());
            CommonUtils.deleteRecursively(AppDirs.getSessionRoamingDir());
            System.setProperty("user.home", oldHome);
        }
    }

    /** The volume root (the namespace's first inode) with a file and a folder, as the old program kept them. */
    private static void writeOldMetadata(Volume volume, SecretKey key) throws Exception {
        var inodes = new InodeAllocator();
        inodes.initialize(new NamespaceInfo(volume.getNamespaceId(), volume.getName(), 0, 0, 8191, NodeType.VOLUME));
        long rootInode = inodes.allocateInode();
        String ns = CommonUtils.uuidFromString(volume.getNamespaceId());
        Files.createDirectories(AppDirs.getDbDir());
        try (var db = new NitriteDBAdaptor(AppDirs.getDbDir().resolve(File.pathSeparator + ns), Map.of(
                "org.zalnetia.core.nitritedb.metadata.ChildrenBlockEntry", OldChildrenBlockEntry.class,
                OldInodeNitriteIdPair.ORIGINAL_CLASS_NAME, OldInodeNitriteIdPair.class))) {
            var nodes = db.getStore(NODES, ns, NitriteDocumentConverter.passThrough());
            var pairs = db.getStoreWithIndex(OldInodeNitriteIdPair.ORIGINAL_CLASS_NAME, ns,
                    OldInodeNitriteIdPair.DOC_CONVERTER, "inode", Long.class);
            var rootPair = new OldInodeNitriteIdPair(rootInode, NitriteId.createNewId());
            var file = new OldInodeNitriteIdPair(rootInode + 100, NitriteId.createNewId());
            var dir = new OldInodeNitriteIdPair(rootInode + 101, NitriteId.createNewId());
            Map<String, OldInodeNitriteIdPair> children = new LinkedHashMap<>(Map.of("readme.txt", file, "notes", dir));
            nodes.put(rootPair.getNitriteId(), node(rootPair, volume.getName(), "VOLUME", null, children));
            nodes.put(file.getNitriteId(), node(file, "readme.txt", "FILE", rootPair, null));
            nodes.put(dir.getNitriteId(), node(dir, "notes", "DIR", rootPair, null));
            for (var pair : List.of(rootPair, file, dir)) {
                pairs.put(pair.getInode(), pair);
            }
            NitriteDocument fragment = NitriteDocument.newNitriteDocument(5);
            fragment.put("key", rootInode + ".0");
            fragment.put("3", 1L);
            fragment.put("4", 0L);
            fragment.put("8", 0L);
            fragment.put("9", 0L);
            db.getStoreWithIndex("org.zalnetia.core.nitritedb.metadata.Fragment", ns,
                    NitriteDocumentConverter.passThrough(), "key", String.class).put(rootInode + ".0", fragment);
        }
    }

    private static NitriteDocument node(OldInodeNitriteIdPair self, String name, String type,
            OldInodeNitriteIdPair parent, Map<String, OldInodeNitriteIdPair> children) {
        NitriteDocument doc = NitriteDocument.newNitriteDocument(16);
        long now = System.currentTimeMillis();
        doc.put("idField", self.getNitriteId());
        doc.put("1", self.getInode());
        doc.put("2", name);
        doc.put("3", type);
        doc.put("4", type.equals("FILE") ? 33188L : 16895L);
        doc.put("6", now);
        doc.put("7", ATIME);
        doc.put("8", MTIME);
        doc.put("9", 0L);
        if (parent != null) {
            doc.put("10", OldInodeNitriteIdPair.DOC_CONVERTER.toDocument(parent));
        }
        if (children != null) {
            NitriteDocument childDoc = NitriteDocument.newNitriteDocument(1);
            childDoc.put("childDoc", children);
            doc.put("11", childDoc);
        }
        doc.put("14", 1L);
        doc.put("15", false);
        return doc;
    }
}
