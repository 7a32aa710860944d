/*
 * Holds one round of responses: each index's ResponseType in order, a term, the acknowledged
 * indices and a commit index. The constructor stores the given collections without copying or null
 * checks, so any value may be null and later changes by the caller show through the getters.
 */
package io.zalnetia.objectStorage.client;

import io.zalnetia.objectStorage.client.messages.ResponseType;

import java.util.SequencedMap;
import java.util.SequencedSet;

public class ResponseSummary {

  private final SequencedMap<Integer, ResponseType> responses;
  private final Long term;
  private final SequencedSet<Integer> acknowledged;
  private final Long commitIndex;

  public ResponseSummary(
          final SequencedMap<Integer, ResponseType> responses,
          final Long term,
          final SequencedSet<Integer> acknowledged,
          final Long commitIndex) {
    this.responses = responses;
    this.term = term;
    this.acknowledged = acknowledged;
    this.commitIndex = commitIndex;
  }

  public SequencedMap<Integer, ResponseType> getResponses() {
    return responses;
  }

  public Long getTerm() {
    return term;
  }

  public SequencedSet<Integer> getAcknowledged() {
    return acknowledged;
  }

  public Long getCommitIndex() {
    return commitIndex;
  }
}
