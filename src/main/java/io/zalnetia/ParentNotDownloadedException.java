/*
 * Checked exception that always carries a message.
 */
package io.zalnetia;

public class ParentNotDownloadedException extends Exception {

	public ParentNotDownloadedException(String s) {
		super(s);
	}

}
