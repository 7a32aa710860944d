package io.zalnetia.common.report;

/**
 * The kinds of test report; each is saved under its own file name in the report folder.
 */
public enum ReportType {
	CACHE("cache-test"),
	S3("s3-test"),
	SMB("smb-test");

	private final String fileName;

	ReportType(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
}
