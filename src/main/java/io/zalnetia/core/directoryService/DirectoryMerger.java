package io.zalnetia.core.directoryService;
import io.zalnetia.CommunicationException;
import io.zalnetia.MergeFailedException;
import io.zalnetia.MergeRetryException;
import io.zalnetia.WriteBatch;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.mergeUtils.ConflictNamer;
import io.zalnetia.core.directoryService.mergeUtils.MoveAncestryChecker;
import io.zalnetia.core.rocksdb.repository.MetadataRepository;
import io.zalnetia.core.rocksdb.repository.metadata.FragmentIdentifier;
import io.zalnetia.core.rocksdb.repository.metadata.MetadataNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.FragmentType;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/**
 * Merges directory fragments received from the cloud into the local metadata.
 */
public class DirectoryMerger {

    private final VfsDirectoryService store;

    private final CloudClient cloudClient;

    private final FragmentIndex fragmentIndex;

    private final MetadataRepository repository;

    private final ConflictNamer conflictNamer;

    private final MoveAncestryChecker ancestryChecker;

    public DirectoryMerger(final VfsDirectoryService jVfsDirectoryService,
            final CloudClient jClient,
            final ConflictNamer jConflictNamer,
            final FragmentIndex jFragmentIndex) {
        super();
        this.store = Objects.requireNonNull(jVfsDirectoryService);
        this.cloudClient = Objects.requireNonNull(jClient);
        this.conflictNamer = Objects.requireNonNull(jConflictNamer);
        this.fragmentIndex = Objects.requireNonNull(jFragmentIndex);
        // The checker and this merger both read through the repository of the fragment index.
        this.repository = this.fragmentIndex.getRepository();
        this.ancestryChecker = new MoveAncestryChecker(
                jFragmentIndex,
                (childU, jFragmentType) -> {
                    MetadataNode jRoot = jFragmentIndex.getRoot(jFragmentType);
                    // The root of the fragment type is its own answer, so the walk stops there.
                    if (childU.getInode() == jRoot.getInode())
                        return jRoot;
                    // Prefer the parent recorded in the repository over the one carried by the child
                    FragmentIdentifier jFragmentIdentifier = repository.loadIdentifier(childU.getInode());
                    // Falls back to the parent inode carried by the child when the repository
                    // holds no identifier for it.
                    long jParentInode = jFragmentIdentifier != null ? jFragmentIdentifier.getParentInode() : childU.getParentInode();
                    MetadataNode candidateParent = repository.loadNode(jParentInode, false);
                    return (candidateParent != null
                            && candidateParent.getInode() == childU.getInode()) ? candidateParent : null;
                });
    }

    /**
     * Merges a fragment and its children received from the cloud and writes the
     * changes to the metadata.
     * 
     * @param receivedFragment                 the fragment we just received.
     * @param fragmentType                     the type of the fragment.
     * @param journalEntryBlock                the encoded journal entry block.
     * @param pathBuffer
     * @param chunksPresentForPathInJournal
     * @param fragmentMetadataController
     */
    public void mergeFragment(final Fragment receivedFragment,
            final FragmentType fragmentType,
            final byte[] journalEntryBlock,
            final Map<Long, PathBufferEntry> pathBuffer,
            final Map<Long, Fragment> chunksPresentForPathInJournal,
            final FragmentMetadataController fragmentMetadataController)
            throws CommunicationException, MergeFailedException, MergeRetryException {
        try {
            receivedFragment.setMerging(true);
            final JournalEntryReader journalEntryUtil = JournalEntryDecoder.decode(journalEntryBlock);

            final long inodeIdBelongingToBlock = journalEntryUtil.getRootInode();
            // Header fields are read in this order and their values are not kept here.
            journalEntryUtil.readChecksum();
            journalEntryUtil.readFlags();
            journalEntryUtil.readReserved();
            MetadataNode rootNodeForJournalEntry = findNode(inodeIdBelongingToBlock,
                    null,
                    true,
                    fragmentType);
            // A missing root ends in MergeRetryException, not MergeFailedException, so the whole
            // merge can be tried again.
            if (null == rootNodeForJournalEntry) {
                throw new MergeRetryException(
                        "MERGE: COULD NOT FIND ROOT NODE FOR " + inodeIdBelongingToBlock + ", ABORT MERGE TO RETRY");
            }
            // A mismatch is only logged; the merge goes on with the root found from the journal
            // entry.
            if (rootNodeForJournalEntry.getInode() != receivedFragment.getNativeFragment().getInode()) {
                Loggers.mergeLogger.info(
                        "MERGE: NOT SUPPOSE TO HAPPEN -- ROOT FRAGMENT WITH DIFFERENT INODE. Fragment {} vs RootNode {}",
                        Long.valueOf(rootNodeForJournalEntry.getInode()),
                        Long.valueOf(receivedFragment.getNativeFragment().getInode()));
            }

            if (this.isReady()) {
                Loggers.mergeLogger.info("MERGE: mergeDir with metadata correction for {} | inode {} ",
                        rootNodeForJournalEntry.getName(), Long.valueOf(rootNodeForJournalEntry.getInode()));
            }
            mergeDirectory(receivedFragment, fragmentType, rootNodeForJournalEntry,
                    rootNodeForJournalEntry, journalEntryUtil.getEntries(), pathBuffer,
                    chunksPresentForPathInJournal, fragmentMetadataController, true, false,
                    receivedFragment.isBaseAvailable() && receivedFragment.isBaseCurrent());
            // Committed before the journal buffers are released and the fragments are stored.
            commit();

            journalEntryUtil.releaseEncoded(); // release encoded data

            journalEntryUtil.releaseDecoded();
            final WriteBatch writeBatch = repository.newWriteBatch();

            // The native fragment is deactivated only with exactly one identifier and no pending
            // changes.
            if (receivedFragment.getNativeFragment().getIdentifiers().size() == 1
                    && receivedFragment.getNativeFragment().getPendingChanges().size() == 0) {
                receivedFragment.getNativeFragment().setActive(false, writeBatch);
            }
            repository.storeFragment(receivedFragment, writeBatch);
            repository.storeNativeFragment(receivedFragment.getNativeFragment(), writeBatch);
            // Deactivation and both fragment writes land together in one batch.
            writeBatch.write();

        } catch (final IOException oX) {
            oX.printStackTrace();
            throw new MergeFailedException();
        } finally {
            // Cleared even when the merge throws, so a failed or retried fragment is never left
            // marked as merging.
            receivedFragment.setMerging(false);
        }
    }

}
