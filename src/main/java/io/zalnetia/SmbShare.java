/*
 * Opens an SMB share through jcifs and keeps its SmbFile, its context and the transport's credit
 * semaphore, so callers can compare current credits with the count seen at open. openInternal
 * builds NTLM credentials and optionally checks domain trust. It then connects and checks that the
 * target is a share. On failure it closes the context, and an SmbException with the
 * session-deleted status gets one retry. canConnect tests whether a domain that is not trusted can
 * still be reached by connecting with an empty domain.
 */
package io.zalnetia;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.Semaphore;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.RuntimeCIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb.NtlmPasswordAuthenticator;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;

public class SmbShare {
	public static SmbShare open(String user, String password, String host,
	                            String domain, String share) throws IOException, RuntimeCIFSException {
		// The short form skips the domain-trust check and uses empty jcifs properties.
		return openInternal(user, password, host, domain, share, true, false, new Properties());
	}

	public static SmbShare open(String user, String password, String host,
	                            String domain, String share, boolean checkDomainTrustBeforeConnect,
	                            Properties properties)
	        throws IOException, RuntimeCIFSException {
		return openInternal(user, password, host, domain, share, true, checkDomainTrustBeforeConnect, properties);
	}

	private static SmbShare openInternal(String user, String password, String host,
	                                     String domain, String share, boolean allowFallback,
	                                     boolean checkDomainTrustBeforeConnect,
	                                     Properties properties)
	        throws IOException, RuntimeCIFSException {
		final NtlmPasswordAuthenticator auth;
		// Both user and password must be non-empty; otherwise the context uses NULL
		// authentication.
		if (!user.isEmpty() && !password.isEmpty()) {
			auth = new NtlmPasswordAuthenticator(domain, user, password);
		} else {
			auth = new NtlmPasswordAuthenticator(NtlmPasswordAuthenticator.AuthenticationType.NULL);
		}
		CIFSContext context = new BaseContext(new PropertyConfiguration(properties)).withCredentials(auth);

		if (checkDomainTrustBeforeConnect) {
			checkDomainTrust(domain, context);
		}

		var file = new SmbFile("smb://" + host + "/" + share + "/", context);

		try {
			file.connect();

			if (!file.exists() || file.getType() != SmbFile.TYPE_SHARE)
				throw new IOException("Share does not exist");

			// On success the new SmbShare owns the context and closes it in close().
			return new SmbShare(file, context, SmbFiles.getTransportCredits(file));
		} catch (IOException | RuntimeCIFSException e) {
			try {
				// No SmbShare exists on this path, so the context is closed here and any close
				// failure is attached to the original error.
				context.close();
			} catch (IOException | RuntimeCIFSException e2) {
				e.addSuppressed(e2);
			}

			// Retry once without fallback when the server reports the session as deleted
			// (0xC0000203, STATUS_USER_SESSION_DELETED)
			if (allowFallback && e instanceof SmbException smbException) {
				if (smbException.getNtStatus() == 0xC0000203) {
					// The retry passes allowFallback false and skips the trust check, so there is
					// at most one retry.
					return SmbShare.openInternal(user, password, host, domain,
						share, false, false, properties);
				}
			}

			throw e;
		}
	}

	private static void checkDomainTrust(String domain, CIFSContext context) throws IOException {
		// With a null or blank domain there is nothing to check, and the open goes ahead.
		if (domain == null || domain.isBlank()) {
			return;
		}
		// 0xC000018C: STATUS_TRUSTED_DOMAIN_FAILURE
		try {
			if (!context.getDfs().isTrustedDomain(context, domain)) {
				throw new SmbException(0xC000018C, false);
			}
		} catch (CIFSException e) {
			// Any lookup failure is reported with the same status as an untrusted domain.
			throw new SmbException(0xC000018C, false);
		}
	}

	/**
	 * Returns true only when the domain is not trusted and connecting to the share without a domain succeeds.
	 */
	public static boolean canConnect(String host, String domain,
	                                 String share, String user, String password, Properties properties) {
		// Kept outside the try so the finally block can close it on every path.
		CIFSContext context = null;
		try {
			final NtlmPasswordAuthenticator auth;
			if (!user.isEmpty() && !password.isEmpty()) {
				auth = new NtlmPasswordAuthenticator(domain, user, password);
			} else {
				auth = new NtlmPasswordAuthenticator(NtlmPasswordAuthenticator.AuthenticationType.NULL);
			}
			context = new BaseContext(new PropertyConfiguration(properties)).withCredentials(auth);
			try {
				checkDomainTrust(domain, context);
			} catch (SmbException e) {
				// This exception was intentionally thrown by checkDomainTrust when the explicit domain didn't match
				// a trusted domain, so still try to connect with an empty domain
				if (e.getNtStatus() == 0xC000018C) {
					// Only the trust-failure status leads to this probe; the opened share is
					// closed at once.
					open(user, password, host, "", share, true, properties).close();
					return true;
				}
				// Other SmbExceptions are IOExceptions, so the catch below turns them into false.
				throw e;
			}
		} catch (RuntimeCIFSException | IOException e) {
			return false;
		} finally {
			try {
				if (context != null) {
					context.close();
				}
			} catch (CIFSException e) {
				// ignored
			}
		}
		// Reached when the domain is trusted or blank; no connection is attempted and the result
		// is false.
		return false;
	}

	private static PropertyConfiguration createConfig(Properties props) throws RuntimeCIFSException {
		try {
			return new PropertyConfiguration(props);
		} catch (CIFSException e) {
			throw new RuntimeCIFSException(e);
		}
	}

	private final SmbFile file;
	private final CIFSContext context;
	private final Semaphore credits;
	/**
	 * Snapshot of free permits at construction, for comparison with getAvailableCredits later.
	 */
	private final int initialCredits;

	private SmbShare(SmbFile file, CIFSContext context, Semaphore credits) {
		this.file = file;
		this.context = context;
		this.credits = credits;
		this.initialCredits = credits.availablePermits();
	}

	/**
	 * Close failures are printed to standard error instead of thrown.
	 */
	public void close() {
		try {
			file.close();
			context.close();
		} catch (CIFSException | RuntimeCIFSException e) {
			System.err.println("Error closing SMB session: " + e.getMessage());
		}
	}

	public SmbFile getFile() {
		return file;
	}

	public int getInitialCredits() {
		return initialCredits;
	}

	public int getAvailableCredits() {
		return credits.availablePermits();
	}
}
