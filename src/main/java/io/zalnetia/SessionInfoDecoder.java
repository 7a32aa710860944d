/*
 * Turns the server's ciphered session snapshot into a SessionInfo. The Base64 text is decoded,
 * decrypted with the account's RSA private key, read as UTF-8 JSON and mapped, and the result is
 * accepted only when client, user and volumes are all present.
 */
package io.zalnetia;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.zalnetia.client.model.CipheredSessionInfo;
import io.zalnetia.client.model.SessionInfo;
import io.zalnetia.client.utils.JsonMapperProvider;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SessionInfoDecoder {
    private static final Logger logger = LogManager.getLogger(SessionInfoDecoder.class);

    public static SessionInfo parseSessionInfo(CipheredSessionInfo cipheredSessionInfo, KeyPair pair) throws WrappedCredentialsException {
        SessionInfo sessionInfo;
        try {
            String cipheredInfo = cipheredSessionInfo.getCipheredInfo();
            String decryptedJson = new String(RsaCipher.decrypt(pair.getPrivate(), Base64Codec.decodeBase64(cipheredInfo)), StandardCharsets.UTF_8);
            sessionInfo = JsonMapperProvider.getObjectMapper().readValue(decryptedJson, SessionInfo.class);
        } catch (JsonProcessingException e) {
            // Malformed JSON becomes WrappedCredentialsException with the cause attached; any
            // other failure is logged and rethrown unchanged.
            logger.log(Level.ERROR, "Error parsing session info response", e);
            throw new WrappedCredentialsException(e);
        } catch (Exception e) {
            logger.log(Level.ERROR, "Error fetching (or handling) new session info", e);
            throw e;
        }

        if (sessionInfo.getClient() != null &&
                sessionInfo.getUser() != null &&
                sessionInfo.getVolumes() != null) {
            return sessionInfo;
        }
        // A missing client, user or volume list also yields WrappedCredentialsException, but this
        // one has no cause.
        throw new WrappedCredentialsException();
    }
}
