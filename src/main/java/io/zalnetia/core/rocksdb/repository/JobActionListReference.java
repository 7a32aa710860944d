/*
 * Jackson TypeReference subclass capturing List<JobAction>; its constructor ignores the serializer
 * argument it receives.
 */
package io.zalnetia.core.rocksdb.repository;

import com.fasterxml.jackson.core.type.TypeReference;

import io.zalnetia.core.rocksdb.repository.fileSync.action.JobAction;

import java.util.List;

class JobActionListReference extends TypeReference<List<JobAction>> {

  JobActionListReference(FileSyncRepository.JobActionListSerializer outer) {}
}
