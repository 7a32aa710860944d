/*
 * Carries the parsed payloads keyed by row, ascending when built by ConversionsV0, plus the shared
 * block parameters.
 */
package io.zalnetia.objectStorage.ec.jerasure;

import io.zalnetia.objectStorage.ec.util.BytesWrapper;

import java.util.SequencedMap;

record DecodingContext(
        SequencedMap<Integer, BytesWrapper> blocks,
        int originalSize,
        int k,
        int m,
        int w,
        boolean calculateBlockSize
) {
}
