/*
 * Three-valued result type for the download job package: OK, RETRY_ON_ACTION or ERROR.
 */
package io.zalnetia.core.rocksdb.repository.dataDownload.job;

public enum DownloadJobResult {
    OK,
    RETRY_ON_ACTION,
    ERROR
}
