/*
 * Value kinds that CommandArgs.validate converts raw option strings into.
 */
package io.zalnetia.cli.console;

public enum ParamType {
	STRING_TYPE,
	INTEGER_TYPE,
	LONG_TYPE,
	BOOLEAN_TYPE,
	PATH_TYPE,
	STRING_LIST_TYPE,
	INTEGER_LIST_TYPE
}
