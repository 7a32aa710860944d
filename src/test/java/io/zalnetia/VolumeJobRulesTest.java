package io.zalnetia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.zalnetia.client.model.VersioningConfiguration;
import io.zalnetia.client.model.Volume;
import io.zalnetia.core.general.rollback.RollbackService;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/** The versioning cost rule and the rollback window, from the volume settings the platform sends. */
class VolumeJobRulesTest {

    @Test
    void versionCostIsCountedOnlyBeyondTheFreeVersions() {
        var conf = new VersioningConfiguration();
        conf.setFreeVersions(3);
        conf.setMaxVersions(10);
        assertTrue(VersionCostCalc.needsVersionCalc(conf));
        conf.setMaxVersions(3);
        assertFalse(VersionCostCalc.needsVersionCalc(conf));
        conf.setMaxVersions(1);
        assertFalse(VersionCostCalc.needsVersionCalc(conf));
    }

    @Test
    void rollbackReachesBackTheVolumesRetentionDays() throws Exception {
        Volume volume = new ObjectMapper().readValue(
                "{\"id\":\"v\",\"cloudId\":\"c\",\"rollbackConf\":{\"isEnabled\":true,\"retentionDays\":30}}", Volume.class);
        Instant expected = Instant.now().minus(30, ChronoUnit.DAYS);
        assertTrue(Duration.between(RollbackService.getRollbackInstant(volume), expected).abs().toSeconds() < 5);
        assertTrue(Duration.between(RollbackService.getRollbackInstant(null), Instant.now()).abs().toSeconds() < 5);
    }
}
