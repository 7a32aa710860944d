package io.zalnetia;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Places the cache files of one inode in the cache folder tree. With n folder levels a block lives
 * n directories below its volume folder; directory i is byte i of the inode, so level 2 puts the
 * blocks of inode 0x0102 under 2/1/. While a level migration runs, both layouts are candidates.
 */
public class BlockDataSource {
    /**
     * Folder levels in use when no migration runs; set from the settings when the cache manager
     * starts and to the target level when a migration ends.
     */
    private static volatile int folderLevels;

    private final long inode;

    public BlockDataSource(long inode) {
        this.inode = inode;
    }

    public static void setFolderLevels(int levels) {
        folderLevels = levels;
    }

    public static int getFolderLevels() {
        return folderLevels;
    }

    public long getInode() {
        return inode;
    }

    public MigrationPlan getMigrationPlan() {
        CacheMigrationStatus migration = CacheLevelMigrator.getCurrentMigration();
        if (migration == null) {
            return new MigrationPlan(false, List.of(subPath(inode, folderLevels)));
        }
        return new MigrationPlan(true, List.of(subPath(inode, migration.fromLevel()), subPath(inode, migration.toLevel())));
    }

    public MigrationPlan getPlan() {
        return getMigrationPlan();
    }

    /**
     * Directory names below the volume folder for the given inode and number of levels.
     */
    public static List<Integer> subPath(long inode, int levels) {
        List<Integer> path = new ArrayList<>(levels);
        for (int i = 0; i < levels; i++) {
            path.add((int) ((inode >>> (8 * i)) & 0xFF));
        }
        return path;
    }

    /**
     * Where a local block file at level `from` goes at level `to`, or null when it stays (same
     * place, or a file name that is no block version id).
     */
    public static Path getTargetPath(Path blockFile, String blockId, int from, int to) {
        long fileInode;
        try {
            fileInode = BlockVersionId.parseInode(blockId);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Path base = blockFile.getParent();
        for (int i = 0; i < from; i++) {
            base = base.getParent();
        }
        for (Integer dir : subPath(fileInode, to)) {
            base = base.resolve(dir.toString());
        }
        Path target = base.resolve(blockId);
        return target.equals(blockFile) ? null : target;
    }

    /**
     * The SMB folder, ending in '/', that takes the block at level `to`. blockFolder is the folder
     * of the block at level `from` without its trailing '/'; filePath is the block's own path.
     */
    public static String getTargetSmbPath(String filePath, String blockId, String blockFolder, int from, int to) {
        String base = blockFolder;
        for (int i = 0; i < from; i++) {
            base = base.substring(0, base.lastIndexOf('/'));
        }
        StringBuilder target = new StringBuilder(base).append('/');
        for (Integer dir : subPath(BlockVersionId.parseInode(blockId), to)) {
            target.append(dir).append('/');
        }
        return target.toString();
    }
}
