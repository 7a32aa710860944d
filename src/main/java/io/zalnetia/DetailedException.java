/*
 * Checked exception carrying a detail string, read through getDetail.
 */
package io.zalnetia;

public class DetailedException extends Exception {

	private final String detail;
	
	public DetailedException(String detail) {
		this.detail = detail;
	}

	public String getDetail() {
		return detail;
	}
}
