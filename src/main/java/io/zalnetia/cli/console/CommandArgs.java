/*
 * Parses "--name value" command-line tokens into a map keyed by the option as typed, then converts
 * the raw values in place to typed objects against a caller-supplied list of names and types.
 * parse stores a String, a Boolean true for a bare flag, or a List<String> for multi-value and
 * --ids options. Until validate runs, every value is still in that raw form. get, getOrNull and
 * getOrDefault return whatever object is stored at that point, cast unchecked to the caller's
 * type.
 */
package io.zalnetia.cli.console;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandArgs {
    /**
     * Keyed by the exact option token including its leading dashes; a repeated option overwrites
     * the earlier entry.
     */
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Instances come only from parse.
     */
    private CommandArgs() {}

    public static CommandArgs parse(String[] args, int offset) {
        CommandArgs commandArgs = new CommandArgs();

        // offset lets the caller skip leading command words, which are never checked as options.
        int i = offset;

        while (i < args.length) {
            // Every token at an option position must start with "--". For ["--name","a","b"],
            // --name takes "a", and then "b" fails here.
            if (!args[i].startsWith("--")) {
                throw new IllegalArgumentException("Malformed argument '" + args[i] + "'");
            }

            // Multi-value options take every following token up to the next "--" token. For
            // ["--paths","/a","/b","--force"] the list is ["/a","/b"] and i advances by 3 to
            // "--force". If the next token already starts with "--", the list is empty and i
            // advances by one. Only when the option is the last token does it fall through to the
            // flag branch and store true.
            if (i + 1 < args.length && isMultiValueOption(args[i])) {
                List<String> value = collectValues(args, i + 1);
                commandArgs.values.put(args[i], value);

                i = i + value.size() + 1;
            } else if (i + 1 < args.length && args[i].equals("--ids")) {
                List<String> value = collectValues(args, i + 1);
                List<String> ids = Arrays.stream(String.join(",", value).split(","))
                        .map(String::trim)
                        .filter(str -> !str.isEmpty())
                        .toList();
                commandArgs.values.put(args[i], ids);

                i = i + value.size() + 1;
            } else if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
                commandArgs.values.put(args[i], args[i + 1]);

                i += 2;
            } else {
                // Reached for a bare flag, or for an option that is last on the line.
                commandArgs.values.put(args[i], true);

                i++;
            }
        }

        return commandArgs;
    }

    private static boolean isMultiValueOption(String arg) {
        // The match ignores case, but the map key keeps the typed spelling, and validate looks
        // keys up exactly.
        return arg.equalsIgnoreCase(ConsoleConstants.pathsOption) ||
                arg.equalsIgnoreCase(ConsoleConstants.versionsOption);
    }

    /**
     * Stops at the first "--" token or at the end of args, so it returns an empty list when offset
     * already points at an option.
     */
    private static List<String> collectValues(String[] args, int offset) {
        List<String> values = new ArrayList<>();

        int i = offset;

        while (i < args.length && !args[i].startsWith("--")) {
            values.add(args[i]);

            i++;
        }

        return values;
    }

    /**
     * params alternates option name and ParamType, e.g. "--name", STRING_TYPE, "--force",
     * BOOLEAN_TYPE. An odd length throws ArrayIndexOutOfBoundsException, and a misplaced element
     * throws ClassCastException.
     */
    private Map<String, ParamType> typeMap(Object[] params) {
        Map<String, ParamType> typeMap = new HashMap<>();

        for (int i = 0; i < params.length; i += 2) {
            typeMap.put((String) params[i], (ParamType) params[i + 1]);
        }

        return typeMap;
    }

    private Boolean parseBoolean(String name, String value) {
        // Matching is case-sensitive, so "Yes" and "TRUE" are rejected.
        return switch (value) {
            case "true", "yes", "on", "enabled" -> true;
            case "false", "no", "off", "disabled" -> false;
            default -> throw new IllegalArgumentException("Incorrect value for '" + name + "'");
        };
    }

    private int parseInt(String name, String value) {
        try {
            // Values outside the int range, e.g. 3000000000, also throw NumberFormatException and
            // get the same message.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Argument '" + name + "' must be numeric");
        }
    }

    private long parseLong(String name, String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Argument '" + name + "' must be numeric");
        }
    }

    private Path parsePath(String name, String value) {
        try {
            // Path.of only checks the syntax for the platform; the path does not have to exist.
            return Path.of(value);
        } catch (InvalidPathException e) {
            throw new IllegalArgumentException("Argument '" + name + "' must be a path");
        }
    }

    /**
     * Declared options that were not given are not required, since only the given ones are
     * checked. The first unknown or ill-typed option stops validation with an exception, and
     * entries converted before it stay converted.
     */
    public void validate(Object... params) {
        Map<String, ParamType> typeMap = typeMap(params);

        for (String name : values.keySet()) {
            if (!typeMap.containsKey(name)) {
                throw new IllegalArgumentException("Unknown argument '" + name + "'");
            }

            ParamType type = typeMap.get(name);

            Object value = values.get(name);

            if (type == ParamType.BOOLEAN_TYPE) {
                if (value instanceof String str) {
                    // Replacing the value of an existing key is not a structural change to a
                    // HashMap, so putting while iterating keySet does not throw
                    // ConcurrentModificationException.
                    values.put(name, parseBoolean(name, str));
                } else if (value instanceof Boolean) {
                    // no op
                } else {
                    // A list here means a multi-value or --ids option was declared as boolean.
                    throw new IllegalArgumentException("Argument '" + name + "' is unary");
                }
            } else if (type == ParamType.STRING_TYPE) {
                if (value instanceof String) {
                    // no op
                } else {
                    throw new IllegalArgumentException("Argument '" + name + "' must be a string");
                }
            } else if (type == ParamType.INTEGER_TYPE) {
                // Scalars convert only from String, so a second validate call on the same instance
                // throws for INTEGER, LONG and PATH options that were already converted.
                if (value instanceof String str) {
                    values.put(name, parseInt(name, str));
                } else {
                    throw new IllegalArgumentException("Argument '" + name + "' must be numeric");
                }
            } else if (type == ParamType.LONG_TYPE) {
                if (value instanceof String str) {
                    values.put(name, parseLong(name, str));
                } else {
                    throw new IllegalArgumentException("Argument '" + name + "' must be numeric");
                }
            } else if (type == ParamType.PATH_TYPE) {
                if (value instanceof String str) {
                    values.put(name, parsePath(name, str));
                } else {
                    throw new IllegalArgumentException("Argument '" + name + "' must be a path");
                }
            } else if (type == ParamType.STRING_LIST_TYPE) {
                // parse only ever puts String elements, so in practice this copies the list into a
                // fresh ArrayList.
                if (value instanceof List list) {
                    List<String> strs = new ArrayList<>();

                    list.forEach(v -> {
                        if (v instanceof String str) {
                            strs.add(str);
                        } else {
                            throw new IllegalArgumentException("Argument '" + name + "' must be a path");
                        }
                    });

                    values.put(name, strs);
                } else {
                    throw new IllegalArgumentException("Argument '" + name + "' must be a list");
                }
            } else if (type == ParamType.INTEGER_LIST_TYPE) {
                // Integer elements are accepted as they are, so an already converted list passes
                // again; String elements must parse as int.
                if (value instanceof List list) {
                    List<Integer> ints = new ArrayList<>();

                    list.forEach(v -> {
                        if (v instanceof String str) {
                            ints.add(parseInt(name, str));
                        } else if (v instanceof Integer num) {
                            ints.add(num);
                        } else {
                            throw new IllegalArgumentException("Argument '" + name + "' must be a list of integers");
                        }
                    });

                    values.put(name, ints);
                } else {
                    throw new IllegalArgumentException("Argument '" + name + "' must be a list");
                }
            } else {
                throw new IllegalArgumentException("Unsupported type for argument '" + name + "'");
            }
        }
    }

    /**
     * The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller's
     * assignment, not here.
     */
    public <T> T get(String name) {
        if (values.containsKey(name)) {
            return (T) values.get(name);
        } else {
            throw new IllegalArgumentException("Missing argument '" + name + "'");
        }
    }

    public <T> T getOrNull(String name) {
        if (values.containsKey(name)) {
            return (T) values.get(name);
        } else {
            return null;
        }
    }

    /**
     * The default is used only when the key is absent; a present option, even a bare flag, always
     * wins.
     */
    public <T> T getOrDefault(String name, Object defaultValue) {
        if (values.containsKey(name)) {
            return (T) values.get(name);
        } else {
            return (T) defaultValue;
        }
    }
}
