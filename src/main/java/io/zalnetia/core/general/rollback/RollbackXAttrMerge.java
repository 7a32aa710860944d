/*
 * Three named choices for rollback attribute data: keep local, keep cloud, or merge.
 */
package io.zalnetia.core.general.rollback;

public enum RollbackXAttrMerge {
    KEEP_LOCAL,
    KEEP_CLOUD,
    MERGE
}
