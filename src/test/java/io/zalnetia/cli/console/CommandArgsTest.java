package io.zalnetia.cli.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The option rules every `cli <group> <cmd> --opt value` command rests on. */
class CommandArgsTest {

    @Test
    void parsesValuesFlagsListsAndIds() {
        CommandArgs args = CommandArgs.parse(new String[] {"volume", "set", "--name", "v1", "--s3-api", "off",
                "--force", "--paths", "/a", "/b", "--ids", "1,", "2"}, 2);
        args.validate("--name", ParamType.STRING_TYPE, "--s3-api", ParamType.BOOLEAN_TYPE,
                "--force", ParamType.BOOLEAN_TYPE, "--paths", ParamType.STRING_LIST_TYPE,
                "--ids", ParamType.INTEGER_LIST_TYPE);

        assertEquals("v1", args.get("--name"));
        assertEquals(false, args.<Boolean>get("--s3-api"));
        assertEquals(true, args.<Boolean>get("--force"));
        assertEquals(List.of("/a", "/b"), args.get("--paths"));
        assertEquals(List.of(1, 2), args.get("--ids"));
    }

    @Test
    void idsSplitBySpacesStayApart() {
        CommandArgs args = CommandArgs.parse(new String[] {"--ids", "1", "2"}, 0);
        args.validate("--ids", ParamType.INTEGER_LIST_TYPE);

        assertEquals(List.of(1, 2), args.get("--ids"));
    }

    @Test
    void rejectsUnknownOptionsBadWordsAndStrayTokens() {
        assertThrows(IllegalArgumentException.class, () -> CommandArgs.parse(new String[] {"list", "v1"}, 1));
        assertThrows(IllegalArgumentException.class,
                () -> CommandArgs.parse(new String[] {"--bogus"}, 0).validate("--name", ParamType.STRING_TYPE));
        assertThrows(IllegalArgumentException.class,
                () -> CommandArgs.parse(new String[] {"--force", "True"}, 0).validate("--force", ParamType.BOOLEAN_TYPE));
        assertThrows(IllegalArgumentException.class,
                () -> CommandArgs.parse(new String[] {"--size", "big"}, 0).validate("--size", ParamType.INTEGER_TYPE));
        assertThrows(IllegalArgumentException.class, () -> CommandArgs.parse(new String[0], 0).get("--name"));
    }
}
