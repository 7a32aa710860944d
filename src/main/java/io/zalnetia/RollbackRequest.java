/*
 * Carries one rollback step between two file nodes with its change type and either a single
 * fragment or a fragment list, built through the two factories.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.FileNode;
import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;

import java.util.List;
import java.util.Objects;

public class RollbackRequest {
  private final FileNode from;
  private final FileNode to;
  private final FolderHandle changeType;
  private final Fragment fragment;
  private final List<Fragment> fragments;

  public static RollbackRequest ofFragment(
      FileNode from, FileNode to, FolderHandle changeType, Fragment fragment) {
    return new RollbackRequest(from, to, changeType, fragment, null);
  }

  public static RollbackRequest ofFragments(
      FileNode from, FileNode to, FolderHandle changeType, List<Fragment> fragments) {
    return new RollbackRequest(from, to, changeType, null, fragments);
  }

  private RollbackRequest(
      FileNode from,
      FileNode to,
      FolderHandle changeType,
      Fragment fragment,
      List<Fragment> fragments) {
    this.from = from;
    this.to = to;
    this.changeType = changeType;
    this.fragment = fragment;
    // A given list is kept as is; otherwise the single fragment becomes an immutable one-element
    // list, or the list is empty when that fragment is null too.
    this.fragments = Objects.requireNonNullElseGet(fragments, () -> fragment == null ? List.of() : List.of(fragment));
  }

  public FileNode getFrom() {
    return from;
  }

  public FileNode getTo() {
    return to;
  }

  /**
   * Null when built from a list.
   */
  public Fragment getFragment() {
    return fragment;
  }

  public FolderHandle getChangeType() {
    return changeType;
  }

  public List<Fragment> getFragments() {
    return fragments;
  }
}
