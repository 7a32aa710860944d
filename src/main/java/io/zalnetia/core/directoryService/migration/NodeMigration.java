/*
 * Moves file-system node records into a trash form and reconciles them with any cloud copy and any
 * live or trashed copy already in the database. A trashed node gets a deletion time and a name
 * prefixed by its trash parent; a linked node also gets a trash inode id and trash ctime. It is
 * then hung under a chain of trash-side parent folders, and placeholder folders are created where
 * no trash parent exists. Every write goes into a caller-supplied BatchWriter, and each folder
 * handle locked while linking is added to a list. migrateWithCleanup commits that batch and
 * releases the list in a finally block; callers of migrateNode or resolveMigrationConflicts must
 * commit and release themselves.
 */
package io.zalnetia.core.directoryService.migration;

import io.zalnetia.BatchWriter;
import io.zalnetia.FolderHandle;
import io.zalnetia.TrashInodes;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.nitritedb.migration.repository.metadata.OldNodeMetadata;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperationType;
import io.zalnetia.core.rocksdb.repository.metadata.NodeType;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;
import io.zalnetia.core.rocksdb.repository.metadata.CacheValue;
import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.NodeOperation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no mutable state of its own: all state lives in the namespace's metadata store, the passed
 * batch and the passed handle list.
 */
public final class NodeMigration {
    private static final String DELETED_PREFIX = "_deleted_";
    private static final String SEPARATOR = "_";
    /**
     * Matches a marker such as "_deleted_42_"; stripDeletedPrefix uses find, so the marker is
     * matched wherever it first appears in the name, not only at the start.
     */
    private static final Pattern DELETED_PATTERN = Pattern.compile("_deleted_\\d+_");

    /**
     * True when a deletion time is set; a file counts whatever its inode, while a folder counts
     * only if its inode is not already in the trash inode space.
     */
    public static boolean isTrashed(FileNode fn) {
        return fn.getDtime() != 0 && (fn.isFile() || !TrashInodes.isTrashInode(fn.getInode()));
    }

    /**
     * Same inode rule as isTrashed, but requires dtime 0, so the two never hold together for one
     * node.
     */
    public static boolean isLive(FileNode fn) {
        return fn.getDtime() == 0 && (fn.isFile() || !TrashInodes.isTrashInode(fn.getInode()));
    }

    /**
     * A linked node in the trash inode space that still has no deletion time; this is how a
     * trash-side placeholder folder is told apart from a real trashed folder.
     */
    private static boolean isDummyDir(FileNode fn) {
        return fn.getDtime() == 0 && fn.isLinked() && TrashInodes.isTrashInode(fn.getInode());
    }

    /**
     * Maps the node's inode to its live counterpart, resolves it through the inode key pair, and
     * returns null when there is no key pair, no node, or the node found is not live.
     */
    public static FileNode findLiveNode(FileNode fn, DirectoryNamespace ns) {
        FileNode liveFn = findLinkedNode(TrashInodes.toLiveInode(fn.getInode()), ns);
        return liveFn != null && isLive(liveFn) ? liveFn : null;
    }

    /**
     * Two lookup routes: a linked node is looked up at its trash inode with no dtime check, so a
     * placeholder folder with dtime 0 can come back; an unlinked node is looked up at its own
     * inode and accepted only if its dtime is non-zero.
     */
    private static FileNode findTrashedNode(FileNode fn, DirectoryNamespace ns) {
        if (fn.isLinked()) {
            return findLinkedNode(TrashInodes.toTrashInode(fn.getInode()), ns);
        } else {
            var tn = findLinkedNode(fn.getInode(), ns);
            return tn == null || tn.getDtime() == 0 ? null : tn;
        }
    }

    /**
     * The order matters: moveToTrash runs before saveNodeWithLinks so the stored record already
     * has the trash id, ctime, dtime and name, and linkTrashedParents runs after the save because
     * it rewrites the node with its new parent link. Nothing is committed here.
     */
    public static FileNode migrateNode(OldNodeMetadata oldNode, DirectoryNamespace ns, BatchWriter batch, List<FolderHandle> migrationList) {
        FileNode newNode = oldNode.toNewNode(ns);
        moveToTrash(newNode, ns, batch);
        saveNodeWithLinks(newNode, ns, batch);
        linkTrashedParents(newNode, ns, batch, migrationList);

        ns.getMetadataStore().getRepository().putNodeOperation(createNodeRecord(newNode), batch);
        // The ctimes differ when conversion or moveToTrash changed it, for example a linked node
        // given toTrashCtime; then the old record's id would otherwise be left without a matching
        // operation.
        if (oldNode.getCtime() != newNode.getCtime()) {
            //need to delete old node id
            ns.getMetadataStore().getRepository().putNodeOperation(deleteNodeRecord(oldNode), batch);
        }
        return newNode;
    }

    /**
     * Builds a CREATE operation keyed by the new node's ctime, inode and node id, stamped with the
     * current time and tagged with the TRASH fragment.
     */
    private static NodeOperation createNodeRecord(FileNode node) {
        return new NodeOperation(node.getCtime(), node.getInode(), node.getNodeId(), NodeOperationType.CREATE,
                node.getVersion(), System.currentTimeMillis(), true, true, false, null, false, node.getDtime(),
                FragmentType.TRASH);
    }

    /**
     * Builds a DELETE operation under the old record's ctime and its Nitrite id as a long,
     * carrying the old cloud version and tagged with the LIVE fragment.
     */
    private static NodeOperation deleteNodeRecord(OldNodeMetadata oldNode) {
        return new NodeOperation(oldNode.getCtime(), oldNode.getInode(), oldNode.getNitriteId().asLong(),
                NodeOperationType.DELETE, oldNode.getCloudVersion(), System.currentTimeMillis(), false, true, false,
                null, false, oldNode.getDtime(), FragmentType.LIVE);
    }

    /**
     * The batch is committed only when resolution returns normally; the finally block releases
     * every handle already added to the list, including those added before an exception.
     */
    public static void migrateWithCleanup(FileNode fn, boolean isCloudNode, Map<Long, ?> cloudNodes, DirectoryNamespace ns) {
        var migrationList = new ArrayList<FolderHandle>();
        try {
            var batch = ns.getMetadataStore().getRepository().createWriteBatch();
            resolveMigrationConflicts(fn, isCloudNode, cloudNodes, ns, batch, migrationList);
            batch.commit();
        } finally {
            commitMigrationList(migrationList, ns);
        }
    }

    /**
     * Gathers up to three views of one node: the cloud node cn, the live DB node ln and the
     * trashed DB node tn, then acts on their combination. Valid cases either build a trash copy,
     * convert the live file in place, update an existing trash node when the cloud version is
     * strictly higher, or skip. Contradictory combinations log and throw IllegalStateException.
     * The cloudNodes map may lose entries, and all writes go to batch.
     */
    public static void resolveMigrationConflicts(FileNode node, boolean isCloudNode, Map<Long, ?> cloudNodes, DirectoryNamespace ns, BatchWriter batch, List<FolderHandle> migrationList) {
        Objects.requireNonNull(node, "node");
        FileNode ln;
        FileNode cn, tn;
        if (isCloudNode) {
            cn = node;
            // For a cloud node both DB counterparts are looked up from the cloud node's inode;
            // either may be null.
            ln = findLiveNode(cn, ns);
            tn = findTrashedNode(cn, ns);
        } else {
            cn = null;
            // A DB node must pass isLive, so ln is non-null on this path; the cloud-less branch
            // below relies on that.
            if (!isLive(node)) {
                throw new IllegalArgumentException("Can only accept live nodes from DB");
            }
            ln = node;
            tn = findTrashedNode(ln, ns);
        }

        if (cn == null) {
            if (tn == null) {
                // A live file is converted in place: it keeps its node id and ctime and is
                // overwritten with writeNode, unlike folders, which get a new trash copy.
                if (ln.isFile()) {
                    //move live file to trash
                    var oldName = ln.getName();
                    var oldLnInode = ln.getInode();
                    // Runs before refreshTrashedNode renames ln, so the live parent is updated
                    // with the name the file had while live.
                    linkTrashedParent(ln, ns, batch, migrationList);
                    // Drops the live node's id from the caller's map; the map is changed in place.
                    cloudNodes.remove(ln.getNodeId());
                    // Gives the file a deletion time and a parent-prefixed name; the id is not
                    // switched to a trash inode here, so the write below replaces the existing
                    // record.
                    refreshTrashedNode(ln, ns);
                    ns.getMetadataStore().getRepository().writeNode(ln, batch);
                    linkTrashedParents(ln, ns, batch, migrationList);
                    Loggers.systemLogger.info("[MIGRATION] Migrated existing live file in DB to trash (no cloud) [liveFileName='{}', trashFileName='{}', liveFileInode={}, trashFileInode={}, trashFileDtime={}]",
                            oldName, ln.getName(), oldLnInode, ln.getInode(), ln.getDtime());
                } else {
                    //create trash folder from live folder
                    tn = ln.createTrashCopy();
                    // The live folder itself is left untouched; only the copy is moved to trash
                    // and saved as a new record with its own key pair.
                    moveToTrash(tn, ns, batch);
                    saveNodeWithLinks(tn, ns, batch);
                    linkTrashedParents(tn, ns, batch, migrationList);
                    Loggers.systemLogger.info("[MIGRATION] Migrated existing live folder in DB to trash (no cloud) [liveDirName='{}', trashDirName='{}', liveDirInode={}, trashDirInode={}, trashDirDtime={}]",
                            ln.getName(), tn.getName(), ln.getInode(), tn.getInode(), tn.getDtime());
                }
            } else {
                // With a trashed node already present, every file and folder mix throws; only a
                // trash folder beside a live folder is accepted, and then nothing is written.
                if (tn.isFile()) {
                    if (ln.isFile()) {
                        Loggers.systemLogger.error("[MIGRATION] Trash file and live file both in DB at same time (no cloud) [trashFileName='{}', liveFileName='{}', trashFileInode={}, liveFileInode={}, trashFileDtime={}]",
                                tn.getName(), ln.getName(), tn.getInode(), ln.getInode(), tn.getDtime());
                        throw new IllegalStateException("Trash file and live file both in DB at same time (no cloud)");
                    } else {
                        Loggers.systemLogger.error("[MIGRATION] Trash file and live folder both in DB at same time (no cloud) [trashFileName='{}', liveDirName='{}', trashFileInode={}, liveDirInode={}, trashFileDtime={}]",
                                tn.getName(), ln.getName(), tn.getInode(), ln.getInode(), tn.getDtime());
                        throw new IllegalStateException("Trash file and live folder both in DB at same time (no cloud)");
                    }
                } else {
                    if (ln.isFile()) {
                        Loggers.systemLogger.error("[MIGRATION] Trash folder and live file both in DB at same time (no cloud) [trashDirName='{}', liveFileName='{}', trashDirInode={}, liveFileInode={}, trashDirDtime={}]",
                                tn.getName(), ln.getName(), tn.getInode(), ln.getInode(), tn.getDtime());
                        throw new IllegalStateException("Trash folder and live file both in DB at same time (no cloud)");
                    } else {
                        var isDummyDir = isDummyDir(tn);
                        if (isDummyDir) {
                            Loggers.systemLogger.info("[MIGRATION] Skipped over existing dummy folder (no cloud) [dummyDirName='{}', liveDirName='{}', dummyDirInode={}, liveDirInode={}, dummyDirDtime={}]",
                                    tn.getName(), ln.getName(), tn.getInode(), ln.getInode(), tn.getDtime());
                        } else {
                            Loggers.systemLogger.info("[MIGRATION] Skipped over existing trash folder (no cloud) [trashDirName='{}', liveDirName='{}', trashDirInode={}, liveDirInode={}, trashDirDtime={}]",
                                    tn.getName(), ln.getName(), tn.getInode(), ln.getInode(), tn.getDtime());
                        }
                    }
                }
            }
        } else {
            // Cloud file: the result depends on whether the DB already holds a trashed node and a
            // live node for it.
            if (cn.isFile()) {
                //cfile
                if (tn == null) {
                    if (ln == null) {
                        //add trash file
                        tn = cn.createTrashCopy();
                        // Same three steps as migrateNode: convert the copy, save it with its key
                        // pairs, then hang it under trash parents.
                        moveToTrash(tn, ns, batch);
                        saveNodeWithLinks(tn, ns, batch);
                        linkTrashedParents(tn, ns, batch, migrationList);
                        Loggers.systemLogger.info("[MIGRATION] Migrated cloud file to trash [cloudFileName='{}', trashFileName='{}', cloudFileInode={}, trashFileInode={}, cloudFileDtime={}, trashFileDtime={}]",
                                cn.getName(), tn.getName(), cn.getInode(), tn.getInode(), cn.getDtime(), tn.getDtime());
                    } else {
                        if (ln.isFile()) {
                            var cloudWins = false;
                            var oldName = ln.getName();
                            var oldLnInode = ln.getInode();
                            linkTrashedParent(ln, ns, batch, migrationList);
                            cloudNodes.remove(ln.getNodeId());
                            refreshTrashedNode(ln, ns);
                            // The comparison is strict, so equal versions keep local state: cloud
                            // v6 against local v5 copies the cloud state, cloud v5 against local
                            // v5 keeps local.
                            if (cn.getVersion() > ln.getVersion()) {
                                cloudWins = true;
                                copyNodeState(ln, cn);
                            }
                            ns.getMetadataStore().getRepository().writeNode(ln, batch);
                            linkTrashedParents(ln, ns, batch, migrationList);
                            Loggers.systemLogger.info("[MIGRATION] Migrated existing live file in DB to trash ({}) [cloudFileName='{}', liveFileName='{}', trashFileName='{}', cloudFileInode={}, liveFileInode={}, trashFileInode={}, cloudFileDtime={}, trashFileDtime={}]",
                                    cloudWins ? "cloud > local" : "local >= cloud", cn.getName(), oldName, ln.getName(), cn.getInode(), oldLnInode, ln.getInode(), cn.getDtime(), ln.getDtime());
                        } else {
                            Loggers.systemLogger.error("[MIGRATION] Cloud file and live DB folder [cloudFileName='{}', liveDirName='{}', cloudFileInode={}, liveDirInode={}, cloudFileDtime={}]",
                                    cn.getName(), ln.getName(), cn.getInode(), ln.getInode(), cn.getDtime());
                            throw new IllegalStateException("Cloud file and live DB folder");
                        }
                    }
                } else {
                    if (tn.isFile()) {
                        if (ln != null) {
                            if (ln.isFile()) {
                                Loggers.systemLogger.error("[MIGRATION] Trash file and live file both in DB at same time (merge with cloud) [cloudFileName='{}', trashFileName='{}', liveFileName='{}', cloudFileInode={}, trashFileInode={}, liveFileInode={}, cloudFileDtime={}, trashFileDtime={}]",
                                        cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                                throw new IllegalStateException("Trash file and live file both in DB at same time (merge with cloud)");
                            } else {
                                Loggers.systemLogger.error("[MIGRATION] Trash file and live folder both in DB at same time (merge with cloud) [cloudFileName='{}', trashFileName='{}', liveDirName='{}', cloudFileInode={}, trashFileInode={}, liveDirInode={}, cloudFileDtime={}, trashFileDtime={}]",
                                        cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                                throw new IllegalStateException("Trash file and live file both in DB at same time (merge with cloud)");
                            }
                        } else {
                            // With only a trash file in the DB, it is rewritten only when the
                            // cloud version is strictly higher; otherwise the batch is left
                            // unchanged.
                            if (cn.getVersion() > tn.getVersion()) {
                                copyNodeState(tn, cn);
                                ns.getMetadataStore().getRepository().writeNode(tn, batch);
                                Loggers.systemLogger.info("[MIGRATION] Updated existing trash file in DB (cloud > local) [cloudFileName='{}', trashFileName='{}', cloudFileInode={}, trashFileInode={}, cloudFileDtime={}, trashFileDtime={}]",
                                        cn.getName(), tn.getName(), cn.getInode(), tn.getInode(), cn.getDtime(), tn.getDtime());
                            } else {
                                Loggers.systemLogger.info("[MIGRATION] Skipped existing trash file in DB (local >= cloud) [cloudFileName='{}', trashFileName='{}', cloudFileInode={}, trashFileInode={}, cloudFileDtime={}, trashFileDtime={}]",
                                        cn.getName(), tn.getName(), cn.getInode(), tn.getInode(), cn.getDtime(), tn.getDtime());
                            }
                        }
                    } else {
                        // A cloud file meeting a trash folder always throws; the checks below only
                        // choose which message is logged.
                        if (ln == null) {
                            Loggers.systemLogger.error("[MIGRATION] Cloud file and trash DB folder [cloudFileName='{}', trashDirName='{}', cloudFileInode={}, trashDirInode={}, cloudFileDtime={}, trashDirDtime={}]",
                                    cn.getName(), tn.getName(), cn.getInode(), tn.getInode(), cn.getDtime(), tn.getDtime());
                            throw new IllegalStateException("Cloud file and trash DB folder");
                        }
                        if (ln.isFile()) {
                            Loggers.systemLogger.error("[MIGRATION] Trash folder and live file both in DB at same time (merge with cloud) [cloudFileName='{}', trashDirName='{}', liveFileName='{}', cloudFileInode={}, trashDirInode={}, liveFileInode={}, cloudFileDtime={}, trashDirDtime={}]",
                                    cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                            throw new IllegalStateException("Trash folder and live file both in DB at same time (merge with cloud)");
                        }
                        if (isDummyDir(tn)) {
                            Loggers.systemLogger.error("[MIGRATION] Cloud file and dummy DB folder [cloudFileName='{}', dummyDirName='{}', liveDirName='{}', cloudFileInode={}, dummyDirInode={}, liveDirInode={}, cloudFileDtime={}, dummyDirDtime={}]",
                                    cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                            throw new IllegalStateException("Cloud file and dummy DB folder");
                        }
                        Loggers.systemLogger.error("[MIGRATION] Trash folder and live folder both in DB at same time (merge with cloud) [cloudFileName='{}', trashDirName='{}', liveDirName='{}', cloudFileInode={}, trashDirInode={}, liveDirInode={}, cloudFileDtime={}, trashDirDtime={}]",
                                cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                        throw new IllegalStateException("Trash folder and live folder both in DB at same time (merge with cloud)");
                    }
                }
            } else {
                //cdir
                if (tn == null) {
                    if (ln == null) {
                        //add trash folder
                        tn = cn.createTrashCopy();
                        moveToTrash(tn, ns, batch);
                        saveNodeWithLinks(tn, ns, batch);
                        linkTrashedParents(tn, ns, batch, migrationList);
                        Loggers.systemLogger.info("[MIGRATION] Migrated cloud folder to trash [cloudDirName='{}', trashDirName='{}', cloudDirInode={}, trashDirInode={}, cloudDirDtime={}, trashDirDtime={}]",
                                cn.getName(), tn.getName(), cn.getInode(), tn.getInode(), cn.getDtime(), tn.getDtime());
                    } else {
                        if (ln.isFile()) {
                            Loggers.systemLogger.error("[MIGRATION] Cloud folder and live DB file [cloudDirName='{}', liveFileName='{}', cloudDirInode={}, liveFileInode={}, cloudDirDtime={}]",
                                    cn.getName(), ln.getName(), cn.getInode(), ln.getInode(), cn.getDtime());
                            throw new IllegalStateException("Cloud folder and live DB file");
                        } else {
                            //merge live folder
                            FileNode winner;
                            // Ties go to local. Either way the winner is a fresh trash copy, and
                            // ln stays in the DB as a live folder.
                            var cloudWins = cn.getVersion() > ln.getVersion();
                            if (cloudWins) {
                                //cloud wins
                                winner = cn.createTrashCopy();
                            } else {
                                //local wins
                                winner = ln.createTrashCopy();
                            }
                            moveToTrash(winner, ns, batch);
                            saveNodeWithLinks(winner, ns, batch);
                            linkTrashedParents(winner, ns, batch, migrationList);
                            Loggers.systemLogger.info("[MIGRATION] Migrated live folder to trash ({}) [cloudDirName='{}', liveDirName='{}', trashDirName='{}', cloudDirInode={}, liveDirInode={}, trashDirInode={}, cloudDirDtime={}, trashDirDtime={}]",
                                    cloudWins ? "cloud > local" : "local >= cloud", cn.getName(), ln.getName(), winner.getName(), cn.getInode(), ln.getInode(), winner.getInode(), cn.getDtime(),
                                    winner.getDtime());
                        }
                    }
                } else {
                    // A cloud folder meeting a trash file always throws, whatever ln is.
                    if (tn.isFile()) {
                        if (ln == null) {
                            Loggers.systemLogger.error("[MIGRATION] Cloud folder and trash DB file [cloudDirName='{}', trashFileName='{}', cloudDirInode={}, trashFileInode={}, cloudDirDtime={}, trashFileDtime={}]",
                                    cn.getName(), tn.getName(), cn.getInode(), tn.getInode(), cn.getDtime(), tn.getDtime());
                            throw new IllegalStateException("Cloud folder and trash DB file");
                        } else {
                            if (ln.isFile()) {
                                Loggers.systemLogger.error("[MIGRATION] Cloud folder, trash DB file and live DB file [cloudDirName='{}', trashFileName='{}', liveFileName='{}', cloudDirInode={}, trashFileInode={}, liveFileInode={}, cloudDirDtime={}, trashFileDtime={}]",
                                        cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                                throw new IllegalStateException("Cloud folder, trash DB file and live DB file");
                            } else {
                                Loggers.systemLogger.error("[MIGRATION] Trash file and live folder both in DB at same time (merge with cloud) [cloudDirName='{}', trashFileName='{}', liveDirName='{}', cloudDirInode={}, trashFileInode={}, liveDirInode={}, cloudDirDtime={}, trashFileDtime={}]",
                                        cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                                throw new IllegalStateException("Trash file and live file both in DB at same time (merge with cloud)");
                            }
                        }
                    } else {
                        //merge with trash folder
                        if (ln == null) {
                            // Strict comparison again: the trash folder keeps its own state unless
                            // the cloud version is higher.
                            if (cn.getVersion() > tn.getVersion()) {
                                copyNodeState(tn, cn);
                                ns.getMetadataStore().getRepository().writeNode(tn, batch);
                                Loggers.systemLogger.info("[MIGRATION] Updated existing trash folder in DB (cloud > local) [cloudDirName='{}', trashDirName='{}', cloudDirInode={}, trashDirInode={}, cloudDirDtime={}, trashDirDtime={}]",
                                        cn.getName(), tn.getName(), cn.getInode(), tn.getInode(), cn.getDtime(), tn.getDtime());
                            } else {
                                Loggers.systemLogger.info("[MIGRATION] Skipped existing trash folder in DB (local >= cloud) [cloudDirName='{}', trashDirName='{}', cloudDirInode={}, trashDirInode={}, cloudDirDtime={}, trashDirDtime={}]",
                                        cn.getName(), tn.getName(), cn.getInode(), tn.getInode(), cn.getDtime(), tn.getDtime());
                            }
                        } else {
                            if (ln.isFile()) {
                                Loggers.systemLogger.error("[MIGRATION] Trash folder and live file both in DB at same time (merge with cloud) [cloudDirName='{}', trashDirName='{}', liveFileName='{}', cloudDirInode={}, trashDirInode={}, liveFileInode={}, cloudDirDtime={}, trashDirDtime={}]",
                                        cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                                throw new IllegalStateException("Trash folder and live file both in DB at same time (merge with cloud)");
                            } else {
                                // Only a placeholder folder may be merged with a live folder; a
                                // real trash folder beside a live folder throws.
                                var isDummyDir = isDummyDir(tn);
                                if (isDummyDir) {
                                    // isDummyDir holds here, so the placeholder gets a fresh
                                    // deletion time; copyNodeState then replaces it only if the
                                    // chosen source has a non-zero dtime, and a live ln always has
                                    // dtime 0.
                                    refreshTrashedNode(tn, ns);
                                    var cloudWins = cn.getVersion() > ln.getVersion();
                                    if (cloudWins) {
                                        copyNodeState(tn, cn);
                                    } else {
                                        copyNodeState(tn, ln);
                                    }
                                    ns.getMetadataStore().getRepository().writeNode(tn, batch);
                                    Loggers.systemLogger.info("[MIGRATION] Updated existing dummy folder in DB to trash folder ({}) [cloudDirName='{}', trashDirName='{}', liveDirName='{}', cloudDirInode={}, trashDirInode={}, liveDirInode={}, cloudDirDtime={}, trashDirDtime={}]",
                                            cloudWins ? "cloud > local" : "local >= cloud", cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                                } else {
                                    Loggers.systemLogger.error("[MIGRATION] Trash folder and live folder both in DB at same time (merge with cloud) [cloudDirName='{}', trashDirName='{}', liveDirName='{}', cloudDirInode={}, trashDirInode={}, liveDirInode={}, cloudDirDtime={}, trashDirDtime={}]",
                                            cn.getName(), tn.getName(), ln.getName(), cn.getInode(), tn.getInode(), ln.getInode(), cn.getDtime(), tn.getDtime());
                                    throw new IllegalStateException("Trash folder and live folder both in DB at same time (merge with cloud)");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * For a linked node the id becomes the trash inode and the ctime the trash ctime, and cloud
     * sync is cleared; the node is flushed to the batch before dtime and name change. Every node
     * then gets dtime set to now and a name built from its current parent link.
     */
    private static void moveToTrash(FileNode node, DirectoryNamespace ns, BatchWriter batch) {
        if (node.isLinked()) {
            node.setNodeId(TrashInodes.toTrashInode(node.getInode()));
            node.setCtime(TrashInodes.toTrashCtime(node.getCtime()));
            if (node.isCloudSynced()) {
                node.clearCloudSync();
            }
            node.flush(false, batch);
        }
        node.setDtime(System.currentTimeMillis());
        // The marker is stripped first, then the trash parent's prefix is applied:
        // "_deleted_7_notes.txt" becomes "notes.txt" and gets a parent prefix only if the parent
        // has a trash counterpart.
        node.setName(applyParentName(stripDeletedPrefix(node.getName()), node.getParentLink(), ns));
        node.setModified(true);
    }

    /**
     * A live node gets dtime now and a prefixed name with no marker stripping; a placeholder
     * folder only gets dtime now; any other node only gets the modified flag.
     */
    private static void refreshTrashedNode(FileNode node, DirectoryNamespace ns) {
        if (isLive(node)) {
            node.setDtime(System.currentTimeMillis());
            node.setName(applyParentName(node.getName(), node.getParentLink(), ns));
        } else {
            if (isDummyDir(node)) {
                node.setDtime(System.currentTimeMillis());
            }
        }
        node.setModified(true);
    }

    /**
     * dst's dtime is replaced only when src has a non-zero one. Object lists are copied only when
     * both sides are files, so a file/folder pair never swaps object data here.
     */
    private static void copyNodeState(FileNode dst, FileNode src) {
        if (src.getDtime() != 0) {
            dst.setDtime(src.getDtime());
        }
        dst.copyFrom(src);
        if (dst.isFile() && src.isFile()) {
            dst.setObjects(src.getObjects());
        }
        dst.setModified(true);
    }

    /**
     * Besides the node, stores the inode key pairs that findLinkedNode and findMetaByLink resolve:
     * for a file each object inode points to the node id, for a folder its own link inode is
     * stored.
     */
    private static void saveNodeWithLinks(FileNode fn, DirectoryNamespace ns, BatchWriter batch) {
        ns.getMetadataStore().getRepository().saveNode(fn, batch);
        if (fn.isFile()) {
            for (var e : fn.getObjects().getInodes()) {
                CacheValue cv = new CacheValue(e.getInode(), fn.getNodeId());
                ns.getMetadataStore().getRepository().putInodeKeyPair(cv, batch);
            }
        } else {
            ns.getMetadataStore().getRepository().putInodeKeyPair(fn.getLinkInode(), batch);
        }
    }

    /**
     * Walks up from fn until it reaches an existing trash parent or a node with no parent link.
     * For each missing trash parent it builds a placeholder from the live parent and links the
     * current node under it, then continues from the placeholder. Example: a node under A/B with
     * neither in trash gets placeholders for B and then A; if trash A already existed, the walk
     * stops after linking the B placeholder to it.
     */
    private static void linkTrashedParents(FileNode fn, DirectoryNamespace ns, BatchWriter batch, List<FolderHandle> migrationList) {
        var currentNode = fn;
        while (currentNode.getParentLink() != null) {
            var parentMeta = findMetaByLink(TrashInodes.toTrashInode(currentNode.getParentLink().getInode()), ns);
            if (parentMeta == null) {
                var liveParentNode = findLinkedNode(TrashInodes.toLiveInode(currentNode.getParentLink().getInode()), ns);
                if (liveParentNode == null) {
                    // A missing live parent leaves nothing to copy a placeholder from, so the walk
                    // aborts; earlier steps already sit in the batch and are committed only if the
                    // caller commits.
                    Loggers.systemLogger.error("[MIGRATION] Could not find live parent when migrating node to trash (inode = {}, nsId = {})", TrashInodes.toLiveInode(currentNode.getParentLink().getInode()), ns.getNamespaceId());
                    throw new IllegalStateException("Could not find live parent when migrating node to trash");
                }
                //add new dummy parent (directory mode 040777)
                var nextParentNode = ns.getMetadataStore().createNodeInstance(TrashInodes.toTrashInode(liveParentNode.getInode()), liveParentNode.getName(), NodeType.DIR, 16895L, TrashInodes.toTrashCtime(liveParentNode.getCtime()), liveParentNode.getParentLink(), (short)-1);
                // The handle is locked and added to the list so that migrateWithCleanup releases
                // it later.
                FolderHandle nextParentMeta = getNodeMetaOf(nextParentNode, ns);
                migrationList.add(nextParentMeta);
                nextParentNode.addChild(currentNode.getName(), currentNode.getLinkInode(), false, nextParentMeta);
                currentNode.setParentLink(nextParentNode.getLinkInode());
                // Stores the placeholder's own key pair so its trash inode can be resolved like
                // any other folder.
                ns.getMetadataStore().getRepository().putInodeKeyPair(nextParentNode.getLinkInode(), batch);
                ns.getMetadataStore().getRepository().saveNode(nextParentNode, batch);
                ns.getMetadataStore().getRepository().writeNode(currentNode, batch);
                currentNode = nextParentNode;
            } else {
                //add to existing parent
                migrationList.add(parentMeta);
                // The parent already exists in trash, so the chain above it is assumed to be in
                // place and the walk ends after this link.
                FileNode nextParentNode = parentMeta.getFolder();
                nextParentNode.addChild(currentNode.getName(), currentNode.getLinkInode(), false, parentMeta);
                currentNode.setParentLink(nextParentNode.getLinkInode());
                ns.getMetadataStore().getRepository().writeNode(nextParentNode, batch);
                ns.getMetadataStore().getRepository().writeNode(currentNode, batch);
                break;
            }
        }
    }

    /**
     * Looks up the live parent handle and, if found, updates its entry for fn's current name; if
     * there is no parent link or no handle, nothing happens and nothing is locked.
     */
    private static void linkTrashedParent(FileNode fn, DirectoryNamespace ns, BatchWriter batch, List<FolderHandle> migrationList) {
        if (fn.getParentLink() != null) {
            FolderHandle existingMetaHandle = findMetaByLink(TrashInodes.toLiveInode(fn.getParentLink().getInode()), ns);
            if (existingMetaHandle != null) {
                migrationList.add(existingMetaHandle);
                FileNode existingNode = existingMetaHandle.getFolder();
                existingNode.setParentFolder(fn.getName(), true, existingMetaHandle);
                ns.getMetadataStore().getRepository().writeNode(existingNode, batch);
            }
        }
    }

    /**
     * Returns everything after the first marker match: "_deleted_12_report.txt" gives
     * "report.txt", and "a_deleted_3_b" gives "b", dropping the text before the marker as well.
     */
    private static String stripDeletedPrefix(String name) {
        Matcher m = DELETED_PATTERN.matcher(name);
        if (m.find()) {
            return name.substring(m.end());
        }
        return name;
    }

    /**
     * Uses the trash counterpart of the given parent, not the parent itself; with no parent link
     * or no trash counterpart the name comes back unchanged.
     */
    private static String applyParentName(String fn, CacheValue pl, DirectoryNamespace ns) {
        FileNode nextParentNode = pl != null ? findLinkedNode(TrashInodes.toTrashInode(pl.getInode()), ns) : null;
        if (nextParentNode == null) {
            return fn;
        } else {
            return TrashInodes.prefixWithParent(nextParentNode, fn);
        }
    }

    /**
     * Two-step lookup: inode to key pair, then the key pair's node id to the stored node.
     */
    private static FileNode findLinkedNode(long ln, DirectoryNamespace ns) {
        CacheValue pl = ns.getMetadataStore().getRepository().getInodeKeyPair(ln);
        return pl == null ? null : loadNodeByInode(pl.getNodeId(), ns);
    }

    /**
     * Takes a node id, not an inode, and loads through the repository with the flag set to true.
     */
    private static FileNode loadNodeByInode(long nodeId, DirectoryNamespace ns) {
        return ns.getMetadataStore().getRepository().loadNode(nodeId, true);
    }

    /**
     * Locks and returns the handle for a node built in memory; the caller must put it on the
     * release list.
     */
    private static FolderHandle getNodeMetaOf(FileNode n, DirectoryNamespace ns) {
        return ns.getMetadataStore().lockNodeMetadata(n);
    }

    /**
     * Same key-pair resolution as findLinkedNode, but returns a locked handle instead of a bare
     * node.
     */
    private static FolderHandle findMetaByLink(long ln, DirectoryNamespace ns) {
        CacheValue pl = ns.getMetadataStore().getRepository().getInodeKeyPair(ln);
        return pl == null ? null : loadMetaByInode(pl.getNodeId(), ns);
    }

    private static FolderHandle loadMetaByInode(long nodeId, DirectoryNamespace ns) {
        return ns.getMetadataStore().lockNodeById(nodeId);
    }

    /**
     * Releases every handle gathered during migration in one call; handles added twice appear
     * twice in the list.
     */
    private static void commitMigrationList(List<FolderHandle> migrationList, DirectoryNamespace ns) {
        ns.getMetadataStore().unlockNodeMetadataList(migrationList);
    }

    /**
     * Static helpers only; the private constructor prevents instances.
     */
    private NodeMigration() {
    }

}
