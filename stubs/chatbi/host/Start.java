// Stand-in for the host platform (engine side, not kd.bos API): the start, a script of user actions in, what the user sees out.
package chatbi.host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Runs a script of user actions (see Script) from the file named as argument, or from standard input,
 * on a fresh database made from the entity files, and prints what the user would see.
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws Exception {
        Host.out = System.out;
        Host.reset();
        int errors;
        if (args.length > 0) {
            Path file = Path.of(args[0]);
            try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                errors = new Script(System.out, file.toAbsolutePath().getParent()).run(in);
            }
        } else {
            errors = new Script(System.out, null).run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        }
        System.out.flush();
        // ends the outside-server stand-ins' threads too
        System.exit(errors > 0 ? 1 : 0);
    }
}
