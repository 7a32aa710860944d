/*
 * Holds named fragment stores and runs reads and changes to them and their fragments under one
 * shared lock object. findMatch scans every fragment of every store and picks the collectable one
 * with the oldest last-access time, with ties broken by key. The same lock is handed to each
 * candidate and is exposed through getLock.
 */
package io.zalnetia;

import io.zalnetia.core.rocksdb.repository.metadata.fragment.Fragment;

import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class FragmentRegistry {


  /**
   * Orders candidates by fragment last-access time, then by key: of fragments last touched at
   * times 5 and 9, the one at 5 sorts first and is kept by findMatch.
   */
  private static final Comparator<FragmentGcCandidate> comparator = Comparator
      .comparing((FragmentGcCandidate candidate) -> candidate.getFragment().getLastAccessTime())
      .thenComparing(u -> u.getFragment().getKey());
  private final Object lock = new Object();
  /**
   * Keyed by volume name; a later putVolume with the same name replaces the earlier store.
   */
  private final Map<String, FragmentStore> volumes = new java.util.concurrent.ConcurrentHashMap<>();


  /**
   * Выбирает среди фрагментов, подходящих для заданного реестра узлов, минимальный по времени последнего доступа и
   * ключу. Если подходящих нет, возвращает null.
   */
  FragmentGcCandidate findMatch(NodeRegistry nodeRegistry) {
    synchronized (lock) {
      FragmentGcCandidate best = null;
      for (FragmentStore fragmentStore : volumes.values()) {
        for (Collection<Fragment> fragments : fragmentStore.getFragmentsByType().values()) {
          for (Fragment fragment : fragments) {
            // Each fragment gets a fresh candidate that shares the registry lock, and only
            // candidates passing isCollectable for the given node registry compete.
            FragmentGcCandidate candidate = new FragmentGcCandidate(fragment, fragmentStore, lock);
            if (candidate.isCollectable(nodeRegistry)) {
              if (best == null) {
                best = candidate;
              } else {
                best = io.zalnetia.common.util.CommonUtils.min(best, candidate, comparator);
              }
            }
          }
        }
      }
      return best;
    }
  }


  public Set<String> volumeNames() {
    synchronized (lock) {
      // Returns a snapshot copy, so later puts or removals do not appear in it.
      return Set.copyOf(volumes.keySet());
    }
  }

  public Fragment getFragment(String volumeName, String key) {
    synchronized (lock) {
      var fragmentStore = volumes.get(volumeName);
      if (fragmentStore != null) {
        return fragmentStore.getFragment(key);
      } else {
        return null;
      }
    }
  }

  public Collection<FragmentStore> getVolumes() {
    synchronized (lock) {
      // Unlike volumeNames, this is a read-only view over the live map values, so it reflects
      // later putVolume and removeVolume calls; the lock covers only creating the view.
      return Collections.unmodifiableCollection(volumes.values());
    }
  }


  /**
   * Объект блокировки, под которым выполняются операции реестра.
   */
  Object getLock() {
    return lock;
  }

  void putVolume(String name, FragmentStore volume) {
    Objects.requireNonNull(name);
    Objects.requireNonNull(volume);
    synchronized (lock) {
      volumes.put(name, volume);
    }
  }

  void removeVolume(String volumeName) {
    synchronized (lock) {
      volumes.remove(volumeName);
    }
  }

  void setFragmentFlag(Fragment fragment, boolean flag) {
    synchronized (lock) {
      fragment.setDownloaded(flag);
    }
  }

  void finishFragment(Fragment fragment) {
    synchronized (lock) {
      fragment.incrementLocalVersion();
    }
  }

  void touchFragment(Fragment fragment) {
    try {
      // The fragment's own lock is taken before the registry lock, and the finally block releases
      // it even if the update throws.
      fragment.acquireLock();
      try {
        synchronized (lock) {
          fragment.setLastAccessTime(Instant.now());
        }
      } finally {
        fragment.releaseLock();
      }
    } catch (InterruptedException ex) {
      // Restores the interrupt flag before rethrowing as an unchecked exception, so callers can
      // still see the interruption.
      Thread.currentThread().interrupt();
      throw new RuntimeException(ex);
    }
  }

  FragmentStore getVolume(String volumeName) {
    synchronized (lock) {
      return this.volumes.get(volumeName);
    }
  }
}
