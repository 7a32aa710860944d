/*
 * Describes an object's immutability: its current state, the FeImmutability settings in force,
 * optional start and end instants, and recursion details. Outside JSON, the static factories are
 * the only way to build one, and each fixes which fields its state carries. The private
 * constructor and the setters reject a null state or settings, but the JSON constructor fills
 * fields through ObjectImmutabilityConverter without those checks. describe turns the whole object
 * into a two-column text table whose rows depend on the state.
 */
package io.zalnetia.common.model.object;

import io.zalnetia.common.TextTable;
import io.zalnetia.common.model.immutability.FeImmutability;
import io.zalnetia.common.model.immutability.FeImmutabilityModifyMode;
import io.zalnetia.common.util.LocalTimeUtil;
import io.vertx.codegen.annotations.DataObject;
import io.vertx.core.json.JsonObject;

import java.time.Instant;
import java.util.Objects;

@DataObject(generateConverter = true)
public class FeObjectImmutability {

  private FeObjectImmutabilityState state;
  private FeImmutability settings;
  /**
   * Among the factories, only notImmutableFrom and immutableByPolicy set this start instant.
   */
  private Instant becomesImmutableAt;
  /**
   * A null value means no end, and describe prints it as "indefinitely".
   */
  private Instant until;
  /**
   * Among the factories, only the immutableByAction ones set this. describe skips the recursion
   * rows when it is null.
   */
  private RecursionSettings recursion;

  public static FeObjectImmutability notImmutable() {
    // settings may not be null, so even the not-immutable state carries an FeImmutability built
    // from true, true and FULL.
    return new FeObjectImmutability(
        FeObjectImmutabilityState.NOT_IMMUTABLE,
        new FeImmutability(true, true, FeImmutabilityModifyMode.FULL),
        null,
        null,
        null
    );
  }

  public static FeObjectImmutability notImmutableFrom(Instant becomesImmutableAt, Instant until) {
    return new FeObjectImmutability(
        FeObjectImmutabilityState.NOT_IMMUTABLE,
        new FeImmutability(true, true, FeImmutabilityModifyMode.FULL),
        becomesImmutableAt,
        until,
        null
    );
  }

  public static FeObjectImmutability immutableByPolicy(FeImmutability policy, Instant becomesImmutableAt, Instant until) {
    return new FeObjectImmutability(
        FeObjectImmutabilityState.IMMUTABLE_BY_POLICY,
        policy,
        becomesImmutableAt,
        until,
        null
    );
  }

  /**
   * Leaves becomesImmutableAt null, because an S3 lock has no scheduled start here.
   */
  public static FeObjectImmutability immutableByS3Lock(FeImmutability policy, Instant until) {
    return new FeObjectImmutability(
        FeObjectImmutabilityState.IMMUTABLE_BY_S3_LOCK,
        policy,
        null,
        until,
        null
    );
  }

  public static FeObjectImmutability immutableByAction(
      boolean usingDefaultPermissions,
      FeImmutability settings,
      Instant until
  ) {
    // The recursion is NOT_RECURSIVE, so the recursion record carries neither file permissions nor
    // an owner path.
    return new FeObjectImmutability(
        FeObjectImmutabilityState.IMMUTABLE_BY_ACTION,
        settings,
        null,
        until,
        new RecursionSettings(
            usingDefaultPermissions,
            FeObjectImmutabilityRecursionState.NOT_RECURSIVE,
            null,
            null
        )
    );
  }

  /**
   * folderSettings become the main settings, and filePermissions must be non-null. describe later
   * prints the file permissions as FILE settings.
   */
  public static FeObjectImmutability immutableByActionRecursiveOwner(
      boolean usingDefaultPermissions,
      FeImmutability folderSettings,
      FeImmutability filePermissions,
      Instant until
  ) {
    return new FeObjectImmutability(
        FeObjectImmutabilityState.IMMUTABLE_BY_ACTION,
        folderSettings,
        null,
        until,
        new RecursionSettings(
            usingDefaultPermissions,
            FeObjectImmutabilityRecursionState.RECURSIVE_OWNER,
            Objects.requireNonNull(filePermissions),
            null
        )
    );
  }

  /**
   * The owner path must be non-null, and no file permissions are stored.
   */
  public static FeObjectImmutability immutableByActionRecursiveInherited(
      boolean usingDefaultPermissions,
      FeImmutability folderSettings,
      Instant until,
      String recursionOwnerPath
  ) {
    return new FeObjectImmutability(
        FeObjectImmutabilityState.IMMUTABLE_BY_ACTION,
        folderSettings,
        null,
        until,
        new RecursionSettings(
            usingDefaultPermissions,
            FeObjectImmutabilityRecursionState.RECURSIVE_INHERITED,
            null,
            Objects.requireNonNull(recursionOwnerPath)
        )
    );
  }

  /**
   * Works like immutableByActionRecursiveInherited but also stores filePermissions, which is not
   * checked for null, unlike the owner path.
   */
  public static FeObjectImmutability immutableByActionRecursiveInheritedFrom(
      boolean usingDefaultPermissions,
      FeImmutability folderSettings,
      FeImmutability filePermissions,
      Instant until,
      String recursionOwnerPath
  ) {
    return new FeObjectImmutability(
        FeObjectImmutabilityState.IMMUTABLE_BY_ACTION,
        folderSettings,
        null,
        until,
        new RecursionSettings(
            usingDefaultPermissions,
            FeObjectImmutabilityRecursionState.RECURSIVE_INHERITED,
            filePermissions,
            Objects.requireNonNull(recursionOwnerPath)
        )
    );
  }

  /**
   * Private, so outside JSON every instance comes from a factory that picks one matching set of
   * fields.
   */
  private FeObjectImmutability(
      FeObjectImmutabilityState state,
      FeImmutability settings,
      Instant becomesImmutableAt,
      Instant until,
      RecursionSettings recursion
  ) {
    this.state = Objects.requireNonNull(state);
    this.settings = Objects.requireNonNull(settings);
    this.becomesImmutableAt = becomesImmutableAt;
    this.until = until;
    this.recursion = recursion;
  }

  /**
   * Bypasses the private constructor, so its null checks on state and settings do not run here.
   */
  public FeObjectImmutability(JsonObject json) {
    ObjectImmutabilityConverter.readEntries(json, this);
  }

  public JsonObject toJson() {
    JsonObject json = new JsonObject();
    ObjectImmutabilityConverter.writeToJson(this, json);
    return json;
  }

  public FeObjectImmutabilityState getState() {
    return state;
  }

  public void setState(FeObjectImmutabilityState state) {
    this.state = Objects.requireNonNull(state);
  }

  public FeImmutability getSettings() {
    return settings;
  }

  public void setSettings(FeImmutability settings) {
    this.settings = Objects.requireNonNull(settings);
  }

  public Instant getBecomesImmutableAt() {
    return becomesImmutableAt;
  }

  public void setBecomesImmutableAt(Instant becomesImmutableAt) {
    this.becomesImmutableAt = becomesImmutableAt;
  }

  public Instant getUntil() {
    return until;
  }

  public void setUntil(Instant until) {
    this.until = until;
  }

  public RecursionSettings getRecursion() {
    return recursion;
  }

  public void setRecursion(RecursionSettings recursion) {
    this.recursion = recursion;
  }

  /**
   * objectType decides how the settings are described. The first row is always the current state,
   * and the switch adds further rows by state. A null state, which only the JSON constructor can
   * leave behind, makes the switch throw NullPointerException.
   */
  public String describe(FeObjectType objectType) {
    TextTable tb = new TextTable(2);

    tb.addCell("Current state")
        .addCell(state.toString());

    switch (state) {
      case NOT_IMMUTABLE:
        // A not-immutable object without a start instant shows only its state row, and until is
        // ignored. With a start set and a null until, it adds "Becomes immutable at" and "Until
        // indefinitely".
        if (becomesImmutableAt != null) {
          long millis = becomesImmutableAt.toEpochMilli();
          tb.addCell("Becomes immutable at").addCell(LocalTimeUtil.formatEpochMilli(millis));

          if (until == null) {
            tb.addCell("Until").addCell("indefinitely");
          } else {
            millis = until.toEpochMilli();
            tb.addCell("Until").addCell(LocalTimeUtil.formatEpochMilli(millis));
          }
        }
        break;
      case IMMUTABLE_BY_ACTION:
        if (until == null) {
          tb.addCell("Until").addCell("indefinitely");
        } else {
          long millis = until.toEpochMilli();
          tb.addCell("Until").addCell(LocalTimeUtil.formatEpochMilli(millis));
        }

        // Recursion rows appear only when recursion is set, and the owner row only when an owner
        // path is set.
        if (this.recursion != null) {
          tb.addCell("Recursion").addCell(this.recursion.getRecursionState().toString());
          if (this.recursion.getRecursionOwnerPath() != null) {
            tb.addCell("Immutability owner").addCell(this.recursion.getRecursionOwnerPath());
          }
          tb.addCell("Using default permissions").addBooleanCell(this.recursion.getUsingDefaultPermissions());
        }

        tb.endRow();
        settings.describeTo(tb, objectType);

        // File permissions, when present, are described after the main settings as
        // FeObjectType.FILE, whatever objectType was passed in.
        if (this.recursion != null && this.recursion.getFilePermissions() != null) {
          tb.endRow();
          this.recursion.getFilePermissions().describeTo(tb, FeObjectType.FILE);
        }
        break;
      case IMMUTABLE_BY_POLICY:
      // Policy and S3 lock render the same way: the end instant and then the settings, with no
      // recursion rows.
      case IMMUTABLE_BY_S3_LOCK:
        if (until == null) {
          tb.addCell("Until").addCell("indefinitely");
        } else {
          long millis = until.toEpochMilli();
          tb.addCell("Until").addCell(LocalTimeUtil.formatEpochMilli(millis));
        }

        tb.endRow();
        settings.describeTo(tb, objectType);
        break;
    }

    return tb.toString();
  }

}
