/*
 * Packs a weight and a set of response indices into one int, with bit 9 + i marking index i, and
 * decodes such an int back; getBits gives the packed form.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.BaseStorageConfig;

import java.util.BitSet;
import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.stream.Collectors;

public class ResponseBitmap {

  private static final int WORD_MASK = (1 << 9) - 1;
  private static final int SHIFT = 9;
  private static final int WORD_BITS = 1 << SHIFT;
  private static final int MAX_WEIGHT = 16_384;

  private int bits;
  private final SequencedSet<Integer> indices;
  private final int weight;

  public ResponseBitmap(final SequencedSet<Integer> indices, final int weight) {
    // Weights below 16384 are raised to it, so the packed value is at least 1. Weight 0 gives
    // 16384 / 32768 = 0.5, which rounds to 1, for a stored weight of 32768.
    final int maxWeight = Math.max(weight, MAX_WEIGHT);
    // the low bits hold the weight in units of 32768, the higher bits the indices
    var remainingWeight = Math.round((maxWeight * (1f / 32768)));
    this.weight = Math.round(remainingWeight * 32768f);
    for (var index : indices) {
      // For example, indices {0, 2} on weight unit 1 give 1 + 512 + 2048 = 2561. Decoding 2561
      // yields weight 32768 and indices from 2561 >>> 9 = 5, that is {0, 2}. Indices must stay
      // within 0 to 22 to fit.
      remainingWeight |= (1 << (index + SHIFT));
    }
    this.bits = remainingWeight;
    this.indices = indices;
  }

  public ResponseBitmap(final int remainingWeight) {
    this.weight = Math.round((remainingWeight & WORD_MASK) * 32768f);
    this.bits = remainingWeight;
    this.indices = BitSet.valueOf(new long[] {remainingWeight >>> SHIFT}).stream().boxed().collect(Collectors.toCollection(LinkedHashSet::new));
  }

  public SequencedSet<Integer> getIndices() {
    return indices;
  }

  public int getWeight() {
    return weight;
  }

  public int getBits() {
    return bits;
  }

  public boolean isAcknowledged(
          final UploadMode mode, final BaseStorageConfig[] configs) {
    if (configs == null || configs.length < mode.getN()) {
      return false;
    }
    var quorumOpcontext = configs[mode.getN() - 1].getMaxConnections();
    if (quorumOpcontext == null) {
      return false;
    }

    return
            !mode.isDataWriteSynchronous() && indices.contains(quorumOpcontext);
  }
}
