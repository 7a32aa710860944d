/*
 * Background daemon thread that deletes queued storage blocks for one namespace and keeps a change
 * counter used when persisting its state. Producers call addBlock or addBlocks, which append items
 * to NamespaceBatch groups tagged with the directory counter at enqueue time. markStaleReady flags
 * batches from older counter values, and run drains only the head batch once it is ready, handling
 * one CleanupItem per pass. queueLock guards enqueueing and the counters, while cleanupLock guards
 * draining, readiness and queue serialization. serializeQueue and restoreQueue save and reload
 * stale batches as JSON, and serializeCounters and parseCounters do the same for the two counter
 * values.
 */
package io.zalnetia;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Instant;
import java.util.Deque;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;

import io.zalnetia.common.JsonStreamReader;
import io.zalnetia.common.Loggers;
import io.zalnetia.core.directoryService.DirectoryNamespace;
import io.zalnetia.core.rocksdb.repository.metadata.FileVersion;
import io.zalnetia.objectStorage.client.ResponseBitmap;

public class CloudObjectCleaner extends Thread {

	/**
	 * Read by the worker on every pass; when false the loop only sleeps 2 s between checks, and a
	 * batch being drained stops after its current entry.
	 */
	private volatile boolean enabled;
	private volatile boolean stopped;
	private StorageAccessor store;
	private Deque<NamespaceBatch> pending;
	private DirectoryNamespace directory;
	/**
	 * Monitor objects built from the namespace id: queueLock serializes producers and counter
	 * access, and cleanupLock serializes draining against markStaleReady and serializeQueue.
	 */
	private final String queueLock;
	private final String cleanupLock;
	private final Counters counters;

	public CloudObjectCleaner(StorageAccessor store, DirectoryNamespace directory) {
		super.setName("CloudObjectCleanerThread");
		super.setDaemon(true);
		this.enabled = false;
		this.stopped = false;
		this.store = store;
		this.pending = new ConcurrentLinkedDeque<>();
		this.directory = directory;
		this.queueLock = "delete-s-1" + directory.getNamespaceId();
		this.cleanupLock = "delete-s-2" + directory.getNamespaceId();
		this.counters = Counters.create();
		// Started last, so every field is assigned before run first reads it.
		start();
	}

	@Override
	public void run() {
		while (!stopped) {
			boolean error = false;
			boolean ready = true;
			if (enabled) {
				try {
					// Called on every enabled pass before the queue is touched; a
					// NoLockAvailableException skips the pass and pauses cleanup.
					directory.releaseTrashLock();
					synchronized (cleanupLock) {
						// Only the head batch is examined, so later batches wait even when ready,
						// keeping older counter values first.
						NamespaceBatch batch = pending.peekFirst();
						if (batch != null && batch.isReady()) {
							CleanupItem item = batch.peekBlock();
							if (item != null) {
								if (item.isBatched()) {
									BlockRef entry;
									// failed entries are put back and retried; a batch left unfinished on disable stays queued
									while ((entry = item.pollEntry()) != null) {
										if (!store.deleteDataSync(directory.getNamespaceId(), entry.getBlock().getKey(),
												entry.getBlock().getValue()).isOk()) {
											// A failed entry goes back into the sorted set and the
											// pass ends, so the item is retried from the head on
											// the next pass after cleanupLock is released.
											item.addEntry(entry);
											error = true;
											break;
										}
										else {
											if (entry.getIndex() != null) {
												// With an index present, the block's state is
												// uploaded, flagged by an "ag." id prefix, at the
												// day stored in count turned back into an instant.
												directory.uploadState(new ResponseBitmap(entry.getIndex()),
														entry.getBlock().getKey().startsWith("ag."),
														DayEpoch.dayToInstant(entry.getCount()));
											}
											// Bumped once per deleted block, so hasChanged reports
											// that the queue moved since the last save.
											counters.bumpVersion();
										}
										// Setting error here keeps the item at the head with its
										// remaining entries instead of polling it away.
										if (!enabled) {
											error = true;
											break;
										}
									}
								}
								else {
									if (!store.deleteDataSync(directory.getNamespaceId(), item.getBlockId(),
											item.getBlockVersion()).isOk()) {
										error = true;
									}
									else {
										// A single item reports its state only when both index and
										// count are set.
										if (item.getIndex() != null && item.getCount() != null) {
											directory.uploadState(new ResponseBitmap(item.getIndex()),
													item.getBlockId().startsWith("ag."), DayEpoch.dayToInstant(item.getCount()));
										}
										counters.bumpVersion();
									}
								}
								// An item leaves the batch only after every delete succeeded;
								// because a ready batch causes no sleep, a failed item is retried
								// on the very next pass.
								if (!error) {
									batch.pollBlock();
								}
							}
							else {
								try {
									// Reached when a ready batch has no items left; if the deque
									// is already empty, removeFirst throws NoSuchElementException,
									// which is ignored.
									pending.removeFirst();
								} catch (Exception e) {
									//already removed
								}
							}
						}
						else {
							// No batch, or a head batch not yet marked ready, makes the loop sleep
							// below.
							ready = false;
						}
					}
				} catch (NoLockAvailableException e) {
					try {
						// A trash lock that cannot be released pauses cleanup for an hour.
						TimeUnit.HOURS.sleep(1);
					} catch (InterruptedException ex) {
						//swallow
					}
				}
			}
			// The 2 s pause applies only while disabled or idle; an enabled loop with ready work
			// continues without pausing.
			if (!enabled || !ready) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					//swallow
				}
			}
		}
	}

	public void addBlockAt(String blockId, long blockVersion, Integer index, Instant deadline) {
		// Stores the deadline as a DayEpoch day number in the count slot; a null deadline gives a
		// null count.
		addBlock(blockId, blockVersion, index, DayEpoch.instantToDay(deadline));
	}

	/**
	 * Appends to the last batch if it was opened under the current directory counter, otherwise
	 * opens a new one; with the counter at 7 and a last batch at 6, a new batch for 7 is added.
	 */
	public void addBlock(String blockId, long blockVersion, Integer index, Integer count) {
		synchronized (queueLock) {
			long nsVersion = directory.getCounter();
			NamespaceBatch batch = pending.peekLast();
			if (batch == null || batch.getNsVersion() != nsVersion) {
				// New batches start not ready and are only drained after markStaleReady sees a
				// newer counter.
				long deadline = System.currentTimeMillis() + 3 * 60 * 1000L;
				batch = new NamespaceBatch(nsVersion, deadline, false);
				pending.addLast(batch);
			}
			batch.addBlock(blockId, blockVersion, index, count);
			counters.bumpVersion();
		}
	}

	/**
	 * Same batching rule as addBlock, but adds one batched item holding the persistent,
	 * non-pending blocks of all given files.
	 */
	public void addBlocks(List<FileVersion> files) {
		synchronized (queueLock) {
			long nsVersion = directory.getCounter();
			NamespaceBatch batch = pending.peekLast();
			if (batch == null || batch.getNsVersion() != nsVersion) {
				long deadline = System.currentTimeMillis() + 3 * 60 * 1000L;
				batch = new NamespaceBatch(nsVersion, deadline, false);
				pending.addLast(batch);
			}
			batch.addBatch(files);
			counters.bumpVersion();
		}
	}

	/**
	 * True whenever the bump count differs from the saved version set by setCounters.
	 */
	public boolean hasChanged() {
		synchronized (queueLock) {
			return counters.hasChanged();
		}
	}

	/**
	 * Takes the GC object's id and version as the two values and its timestamp as the saved
	 * version, so hasChanged then compares the bump count against that timestamp.
	 */
	public void setCounters(GcObject gcObject) {
		synchronized (queueLock) {
			counters.setWithSavedVersion(gcObject.getId(), gcObject.getVersion(),
					gcObject.getTimestamp());
		}
	}

	/**
	 * Replaces only the two values; version and saved version keep their current state.
	 */
	public void restoreCounters(CounterPair pair) {
		synchronized (queueLock) {
			counters.setValues(pair.getId(), pair.getVersion());
		}
	}

	public long getFirstValue() {
		synchronized (queueLock) {
			return counters.getFirstValue();
		}
	}

	public long getSecondValue() {
		synchronized (queueLock) {
			return counters.getSecondValue();
		}
	}

	public long getVersion() {
		synchronized (queueLock) {
			return counters.getVersion();
		}
	}

	/**
	 * Writes a two-number JSON array such as [5,9], either from the given GC object or, when it is
	 * null, from the local counters read under queueLock.
	 */
	public byte[] serializeCounters(GcObject gcObject) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			JsonFactory jsonFactory = new JsonFactory();
			JsonGenerator jsonGenerator = jsonFactory.createGenerator(out, JsonEncoding.UTF8);
			jsonGenerator.writeStartArray();
			//remote cloud GC object
			if (gcObject != null) {
				jsonGenerator.writeNumber(gcObject.getId());
				jsonGenerator.writeNumber(gcObject.getVersion());
			}
			//current local counters
			else {
				jsonGenerator.writeNumber(getFirstValue());
				jsonGenerator.writeNumber(getSecondValue());
			}
			jsonGenerator.writeEndArray();
			jsonGenerator.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Expects exactly two longs in an array and rejects -1 in either position with a
	 * ReasonFailureException.
	 */
	public CounterPair parseCounters(byte[] bytes) throws IOException, ReasonFailureException {
		JsonStreamReader reader = new JsonStreamReader(bytes);
		reader.startArray();
		long id = reader.readLong();
		long version = reader.readLong();
		reader.endArray();
		if (id == -1) {
			throw new ReasonFailureException("incorrect GC info cloud version");
		}
		if (version == -1) {
			throw new ReasonFailureException("incorrect GC info write proof");
		}
		return new CounterPair(id, version);
	}

	public void enable() {
		enabled = true;
	}

	public void disable() {
		enabled = false;
	}

	/**
	 * Counts blocks, not items: a batch with one batched item of 3 references and two single items
	 * counts 5.
	 */
	public int countQueued() {
		synchronized (queueLock) {
			return pending.stream().mapToInt(e -> e.getBlocks().stream()
					.mapToInt(x -> x.isBatched() ? x.getBatch().size() : 1).sum()).sum();
		}
	}

	/**
	 * The interrupt cuts short a 2 s or one-hour sleep; its exception is ignored, and the loop
	 * ends at its next check of stopped.
	 */
	public void shutdown() {
		stopped = true;
		interrupt();
	}

	/**
	 * With the counter at 8, batches for 6 and 7 become drainable while the batch for 8 stays open
	 * for appends.
	 */
	public void markStaleReady() {
		synchronized (cleanupLock) {
			for (NamespaceBatch e : pending) {
				if (e.getNsVersion() < directory.getCounter()) {
					e.setReady(true);
				}
			}
		}
	}

	private boolean isExpired(long deadline) {
		long current = System.currentTimeMillis();
		if (current > deadline) {
			return true;
		}
		return false;
	}

	/**
	 * Produces [{"nsVersion":n,"queue":[{"blockId","blockV","i","c"}...]}...], skipping the batch
	 * at the current counter and flattening batched items so each BlockRef becomes its own object;
	 * i and c are omitted when null.
	 */
	public byte[] serializeQueue() throws IOException {
		synchronized (cleanupLock) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (JsonGenerator gen = new JsonFactory().createGenerator(out, JsonEncoding.UTF8)) {
				gen.writeStartArray();
				for (NamespaceBatch e : pending) {
					if (e.getNsVersion() == directory.getCounter()) {
						continue;
					}
					gen.writeStartObject();
					gen.writeObjectField("nsVersion", e.getNsVersion());
					gen.writeArrayFieldStart("queue");
					for (CleanupItem entry : e.getBlocks()) {
						//serialize file items
						if (entry.isBatched()) {
							for (BlockRef blockEntry : entry.getBatch()) {
								gen.writeStartObject();
								gen.writeObjectField("blockId", blockEntry.getBlock().getKey());
								gen.writeObjectField("blockV", blockEntry.getBlock().getValue());
								Integer bitmap = blockEntry.getIndex();
								if (bitmap != null) {
									gen.writeNumberField("i", bitmap);
								}
								Integer count = blockEntry.getCount();
								if (count != null) {
									gen.writeNumberField("c", count);
								}
								gen.writeEndObject();
							}
						}
						//serialize single block items
						else {
							gen.writeStartObject();
							gen.writeObjectField("blockId", entry.getBlockId());
							gen.writeObjectField("blockV", entry.getBlockVersion());
							Integer bitmap = entry.getIndex();
							if (bitmap != null) {
								gen.writeNumberField("i", bitmap);
							}
							Integer count = entry.getCount();
							if (count != null) {
								gen.writeNumberField("c", count);
							}
							gen.writeEndObject();
						}
					}
					gen.writeEndArray();
					gen.writeEndObject();
				}
				gen.writeEndArray();
			}
			return out.toByteArray();
		}
	}

	/**
	 * Replaces the whole queue; every restored batch starts ready, and all of its entries come
	 * back as single-block items.
	 */
	public void restoreQueue(byte[] bytes) throws IOException, ReasonFailureException {
		pending.clear();
		long all = 0;
		long extra = 0;
		JsonStreamReader reader = new JsonStreamReader(bytes);
		reader.startArray();
		while (reader.hasMoreElements()) {
			reader.startObject();
			long nsVersion = reader.readLongField("nsVersion");
			if (nsVersion == -1) {
				//if there is no version use counter - 2
				nsVersion = directory.getCounter() - 2;
			}
			// The deadline depends on how far the batch lags the counter; with the counter at 10,
			// version 9 gets now + 2 min, 8 gets now + 1 min, and anything older gets now.
			long deadline = 0;
			if (directory.getCounter() - nsVersion == 1) {
				deadline = System.currentTimeMillis() + 2 * 60 * 1000L;
			}
			else if (directory.getCounter() - nsVersion == 2) {
				deadline = System.currentTimeMillis() + 60 * 1000L;
			}
			else {
				deadline = System.currentTimeMillis();
			}
			NamespaceBatch batch = new NamespaceBatch(nsVersion, deadline, true);
			if (reader.startArrayField("queue")) {
				while (reader.hasMoreElements()) {
					reader.startObject();
					String blockId = reader.readStringField("blockId");
					long blockVersion = reader.readLongField("blockV");
					OptionalInt index = reader.readOptionalIntField("i");
					OptionalInt count = reader.readOptionalIntField("c");
					// Entries with a null id or a negative version are dropped and are not
					// counted.
					if (blockId != null && blockVersion >= 0) {
						batch.addBlock(blockId, blockVersion,
								index.isEmpty() ? null : index.getAsInt(),
								count.isEmpty() ? null : count.getAsInt());
						all++;
						// Expects a numeric part between the first and second underscore of the
						// id; extra counts entries where that part is above zero.
						if (Integer.parseInt(blockId.split("_")[1]) > 0) extra++;
					}
					reader.endObject();
				}
				reader.endArray();
			}
			reader.endObject();
			pending.addLast(batch);
		}
		reader.endArray();
		Loggers.systemLogger.info("Cloud cleaner block counters - all={} | extra={}", all, extra);
	}

	/**
	 * Returns the live deque, not a copy.
	 */
	Deque<NamespaceBatch> getQueue() {
		return pending;
	}
}
