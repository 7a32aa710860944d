/*
 * Supplies the TLS socket factory for Apache HTTP connections and reports whether insecure TLS is
 * permitted.
 */
package io.zalnetia;

import java.io.IOException;

import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

public interface SslSocketFactoryProvider {

	/**
	 * Creates the socket factory.
	 */
	SSLConnectionSocketFactory createSslSocketFactory() throws IOException;

	boolean allowsInsecureSsl();
}
