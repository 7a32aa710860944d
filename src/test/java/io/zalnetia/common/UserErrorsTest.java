package io.zalnetia.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.zalnetia.InternalErrorException;
import io.zalnetia.MetadataNotFoundException;
import io.zalnetia.common.userErrors.UserError;
import io.zalnetia.common.userErrors.UserErrorType;
import io.zalnetia.common.userErrors.UserErrorWithCause;
import io.zalnetia.common.userErrors.UserErrorWithDetail;
import io.zalnetia.common.util.PemUtil;
import io.zalnetia.core.general.exceptions.WrappedUserErrorException;

import org.junit.jupiter.api.Test;

/** The messages every API error and CLI line is built from. */
class UserErrorsTest {

    @Test
    void detailFillsTheTypeMessageAndAGivenMessageWins() {
        var notFound = new MetadataNotFoundException("/vol/a.txt");
        assertEquals("Path '/vol/a.txt' does not exist", notFound.getFormattedMessage());
        assertEquals(notFound.getFormattedMessage(), notFound.getUserMessage());
        assertEquals(notFound.getUserMessage(), notFound.getErrorMessage());

        var internal = new InternalErrorException("disk gone");
        assertEquals("disk gone", internal.getUserMessage());
        assertEquals(UserMessages.internalError, internal.getFormattedMessage());

        var wrapped = new WrappedUserErrorException("upload", internal);
        assertEquals("upload: disk gone", wrapped.getMessage());
        assertSame(UserErrorType.INTERNAL_ERROR, wrapped.getType());
    }

    @Test
    void reportFileIsNamedAfterTheMessage() {
        var error = new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_CREATE_FOLDER, "/c", "cache-test");
        assertEquals("Cannot create cache folder '/c'\nCheck 'cache-test' for more details", error.getFormattedMessage());
        assertEquals("Cannot create cache folder '/c'", new UserErrorWithDetail(UserErrorType.CACHE_CANNOT_CREATE_FOLDER, "/c").getFormattedMessage());
    }

    @Test
    void everyTypeHasAMessage() {
        for (UserErrorType type : UserErrorType.values()) {
            assertTrue(type.getValue() != null && !type.getValue().isBlank(), type.name());
            String text = new UserError(type, "x").getFormattedMessage();
            assertTrue(!text.isBlank(), type.name());
        }
    }

    @Test
    void badCertificateIsAUserErrorWithItsCause() {
        var error = assertThrows(UserErrorWithCause.class, () -> PemUtil.parseCertificatePem("not a certificate"));
        assertSame(UserErrorType.CANNOT_DECODE_CERTIFICATE, error.getType());
        assertTrue(error.getCause() != null);
        assertNull(error.getDetail());
    }
}
