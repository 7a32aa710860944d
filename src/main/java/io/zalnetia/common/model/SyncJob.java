/*
 * Describes a sync job: source details, a destination and name, a schedule, a source
 * configuration, exclusion rules and four optional switches. Plain fields go through
 * SyncJobConverter. The schedule is polymorphic, so the JSON constructor builds it itself: it
 * reads the nested "type" and picks one of four FeJobSchedule subclasses. The switches are Boolean
 * wrappers, so each can be unset, and an unset switch leaves its key out of the JSON.
 */
package io.zalnetia.common.model;

import io.zalnetia.common.model.jobScheduling.FeJobSchedulingType;
import io.zalnetia.common.model.jobScheduling.OneTimeJobSchedule;
import io.zalnetia.common.model.jobScheduling.PeriodicJobSchedule;
import io.zalnetia.common.model.jobScheduling.RecurrentJobSchedule;
import io.zalnetia.common.model.jobScheduling.SyncJobSchedule;
import io.zalnetia.common.model.jobScheduling.FeJobSchedule;
import io.zalnetia.common.model.location.FeSourceDetails;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.util.List;

@DataObject(generateConverter = true)
public class SyncJob {

  public SyncJob(
      final FeSourceDetails source, 
      final String destination,
      final String name,
      final FeJobSchedule scheduling,
      final FeJobSource sourceConfig,
      final List<ExclusionRule> rules,
      final Boolean concludeOnCloud,
      final Boolean deleteOnDestination,
      final Boolean syncSecurityInfo,
      final Boolean sendEmailOnFinish) {

    // Every argument is stored as given, with no null checks and no copy of rules. Any Boolean may
    // be null to mean unset.
    this.source = source;
    this.destination = destination;
    this.name = name;
    this.scheduling = scheduling;
    this.sourceConfig = sourceConfig;
    this.rules = rules;
    this.concludeOnCloud = concludeOnCloud;
    this.deleteOnDestination = deleteOnDestination;
    this.syncSecurityInfo = syncSecurityInfo;
    this.sendEmailOnFinish = sendEmailOnFinish;
  }

  public SyncJob(final JsonObject source) {
    // The converter fills every field except scheduling and sourceConfig, because it has no keys
    // for them. sourceConfig therefore stays null for a job built from JSON.
    SyncJobConverter.readEntries(source, this);

    // The scheduling is polymorphic: its "type" field selects the concrete class.
    final JsonObject scheduling = source.getJsonObject("scheduling");
    // A missing "scheduling" key leaves scheduling null.
    if (scheduling != null) {
      final FeJobSchedulingType type = FeJobSchedulingType.fromValue(
        scheduling.getString("type"));
      // If fromValue returns null, or returns a value none of these cases cover, scheduling stays
      // null because the switch has no default.
      if (type != null) {
        // Each case passes the whole nested object to the chosen class's JSON constructor, so that
        // class reads its own fields.
        switch (type) {
          case ONE_TIME:
            this.scheduling = new OneTimeJobSchedule(scheduling);
            break;
          case RECURRENT:
            this.scheduling = new RecurrentJobSchedule(scheduling);
            break;
          case PERIODIC:
            this.scheduling = new PeriodicJobSchedule(scheduling);
            break;
          case ACTIVE_SYNC:
            this.scheduling = new SyncJobSchedule(scheduling);
            break;
        }
      }
    }
  }

  public JsonObject toJson() {
    final JsonObject json = new JsonObject();
    SyncJobConverter.writeJson(this, json);
    return json;
  }

  private FeSourceDetails source;

  public FeSourceDetails getSource() {
    return source;
  }

  public void setSource(FeSourceDetails source) {
    this.source = source;
  }
  
  private String destination;

  public String getDestination() {
    return destination;
  }

  public void setDestination(String destination) {
    this.destination = destination;
  }
  
  private String name;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
  
  /**
   * Declared as the FeJobSchedule base type. The JSON constructor stores a OneTimeJobSchedule,
   * RecurrentJobSchedule, PeriodicJobSchedule or SyncJobSchedule here.
   */
  private FeJobSchedule scheduling;

  public FeJobSchedule getScheduling() {
    return scheduling;
  }

  public void setScheduling(FeJobSchedule scheduling) {
    this.scheduling = scheduling;
  }
  
  private FeJobSource sourceConfig;

  public FeJobSource getSourceConfig() {
    return sourceConfig;
  }

  public void setSourceConfig(FeJobSource sourceConfig) {
    this.sourceConfig = sourceConfig;
  }
  
  /**
   * A null list omits the "rules" key on output, while an empty list writes [].
   */
  private List<ExclusionRule> rules;

  public List<ExclusionRule> getRules() {
    return rules;
  }

  public void setRules(List<ExclusionRule> rules) {
    this.rules = rules;
  }
  
  /**
   * This is read from and written to the key "isConcludeOnCloud". The other three switches
   * likewise use their name with an "is" prefix.
   */
  private Boolean concludeOnCloud;

  public Boolean getConcludeOnCloud() {
    return concludeOnCloud;
  }

  public void setConcludeOnCloud(Boolean concludeOnCloud) {
    this.concludeOnCloud = concludeOnCloud;
  }
  
  private Boolean deleteOnDestination;

  public Boolean getDeleteOnDestination() {
    return deleteOnDestination;
  }

  public void setDeleteOnDestination(Boolean deleteOnDestination) {
    this.deleteOnDestination = deleteOnDestination;
  }
  
  private Boolean syncSecurityInfo;

  public Boolean getSyncSecurityInfo() {
    return syncSecurityInfo;
  }

  public void setSyncSecurityInfo(Boolean syncSecurityInfo) {
    this.syncSecurityInfo = syncSecurityInfo;
  }
  
  private Boolean sendEmailOnFinish;

  public Boolean getSendEmailOnFinish() {
    return sendEmailOnFinish;
  }

  public void setSendEmailOnFinish(Boolean sendEmailOnFinish) {
    this.sendEmailOnFinish = sendEmailOnFinish;
  }
}
