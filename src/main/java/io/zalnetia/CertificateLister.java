/*
 * Builds one ExpiringIdentity per certificate alias in the session, pairing a path-encoded alias
 * and the raw alias with the certificate's expiry time. Any KeyStoreException or IOException while
 * listing or reading is logged and turned into an API error with status 400.
 */
package io.zalnetia;

import io.zalnetia.common.Loggers;
import io.zalnetia.common.model.ApiError;
import io.zalnetia.common.model.ExpiringIdentity;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class CertificateLister {
  public static List<ExpiringIdentity> listCertificates(ZalnetiaSession zalnetiaSession) {
    try {
      // Entries are added in the order the session's enumeration yields the aliases.
      List<ExpiringIdentity> identities = new LinkedList<>();
      Enumeration<String> aliases = zalnetiaSession.listCertificateAliases();
      while (aliases.hasMoreElements()) {
        String alias = aliases.nextElement();
        X509Certificate x509Certificate = zalnetiaSession.getCertificate(alias);
        // URLEncoder turns reserved characters into escapes; a space becomes "%20", since the
        // router does not take "+" in a path. For example, "my cert" becomes "my%20cert".
        String encodedAlias = URLEncoder.encode(alias, StandardCharsets.UTF_8).replace("+", "%20");
        // getNotAfter gives a java.util.Date, and its epoch milliseconds become an Instant for the
        // same moment.
        Instant expirationDate = Instant.ofEpochMilli(x509Certificate.getNotAfter().getTime());
        identities.add(new ExpiringIdentity(encodedAlias, alias, expirationDate));
      }
      return identities;
    } catch (KeyStoreException | IOException e) {
      Loggers.systemLogger.error("Cannot read certificate list", e);
      // The cause is kept only in the log, and the thrown error carries just the message.
      throw ApiError.newSimpleException(400, "Cannot read certificate list");
    }
  }
}
