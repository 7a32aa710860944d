/*
 * Maps each color to its ANSI terminal escape sequence for setting the foreground text color.
 * Printing the returned string before text changes the color of what follows on a terminal that
 * supports ANSI codes.
 */
package io.zalnetia.common;

public enum PrintColor {
	BLACK,
	RED,
	GREEN,
	YELLOW,
	BLUE,
	PURPLE,
	CYAN,
	WHITE,
	;

	public String colorValue() {
		// ANSI codes 30 to 37 select the eight standard foreground colors, in the same order as
		// the constants.
		String black = "\u001B[30m";
		String red = "\u001B[31m";
		String green = "\u001B[32m";
		String yellow = "\u001B[33m";
		String blue = "\u001B[34m";
		String purple = "\u001B[35m";
		String cyan = "\u001B[36m";
		String white = "\u001B[37m";
		return switch (this) {
			case BLACK -> black;
			case RED -> red;
			case GREEN -> green;
			case YELLOW -> yellow;
			case BLUE -> blue;
			case PURPLE -> purple;
			case CYAN -> cyan;
			case WHITE -> white;
			default -> "";
		};
	}
}
