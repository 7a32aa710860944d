/*
 * Formats dates as ISO-8601 text with milliseconds by delegating to Jackson's ISO8601Utils.
 */
package io.zalnetia.client.utils;

import com.fasterxml.jackson.databind.util.ISO8601DateFormat;
import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.text.FieldPosition;
import java.util.Date;

public class IsoDateFormat extends ISO8601DateFormat {

	@Override
	public StringBuffer format(Date date, StringBuffer buffer, FieldPosition fieldPosition) {
		// The field position argument is ignored; the text is simply appended to the caller's
		// buffer.
		buffer.append(ISO8601Utils.format(date, true));
		return buffer;
	}
}
