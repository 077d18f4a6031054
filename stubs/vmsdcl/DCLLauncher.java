/*
 * Stand-in for the OpenVMS DCL command language, which can't be had on this machine. It is an Ant
 * VM launcher (select it with -Dant.vmLauncher=vmsdcl.DCLLauncher or the project reference
 * ant.vmLauncher) that runs the .com procedures the tasks write, one "$ " line at a time: set noon,
 * define sys$error, set default, symbols, if/then/else/endif, write sys$output and exit. cc and
 * cxx compile with gcc and g++, link links with g++, and any other command runs through sh -c.
 * The returned Process holds what the procedure printed and exits with its DCL status.
 */
package vmsdcl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.launcher.CommandLauncher;
import org.netbeans.modules.distributed.util.FileUtility;

public class DCLLauncher extends CommandLauncher {

    private static final int SUCCESS = 1;
    private static final int ERROR = 2;

    /**
     * Ignores env and every element of cmd except the last, which it reads as the procedure file,
     * and runs the whole procedure before returning. Ant's launchers instead start the given
     * command with that environment and return while it runs.
     */
    public Process exec(Project project, String[] cmd, String[] env, File dir) throws IOException {
        Procedure procedure = new Procedure(dir != null ? dir : new File(System.getProperty("user.dir")));
        int status = procedure.run(Files.readAllLines(new File(cmd[cmd.length - 1]).toPath()));
        return new Finished(procedure.out.toByteArray(), procedure.err.toByteArray(), status);
    }

    /** One run of a command procedure. */
    private static class Procedure {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final ByteArrayOutputStream err = new ByteArrayOutputStream();
        private final Map symbols = new HashMap();
        /** For each open if: whether its lines run. */
        private final LinkedList blocks = new LinkedList();
        private File directory;
        private boolean noon;
        private boolean errorToOutput;
        private int status = SUCCESS;

        Procedure(File directory) {
            this.directory = directory;
        }

        int run(List lines) throws IOException {
            for (int i = 0; i < lines.size(); i++) {
                String line = ((String) lines.get(i)).trim();
                if (!line.startsWith("$")) {
                    continue;
                }
                line = line.substring(1).trim();
                String verb = line.split("[\\s/=]", 2)[0].toLowerCase();
                boolean running = blocks.isEmpty() || ((Boolean) blocks.getFirst()).booleanValue();
                if (verb.equals("if")) {
                    blocks.addFirst(Boolean.valueOf(running && condition(line.substring(2))));
                } else if (verb.equals("else")) {
                    boolean taken = ((Boolean) blocks.removeFirst()).booleanValue();
                    boolean outer = blocks.isEmpty() || ((Boolean) blocks.getFirst()).booleanValue();
                    blocks.addFirst(Boolean.valueOf(outer && !taken));
                } else if (verb.equals("endif")) {
                    blocks.removeFirst();
                } else if (!running || verb.equals("then") || verb.length() == 0) {
                    continue;
                } else if (verb.equals("exit")) {
                    String code = line.substring(4).trim();
                    if (code.length() == 0) {
                        return status;
                    }
                    return code.startsWith("%X") || code.startsWith("%x")
                        ? (int) Long.parseLong(code.substring(2), 16) : Integer.parseInt(code);
                } else if (line.matches("[\\w$]+\\s*=.*")) {
                    String[] assignment = line.split("=", 2);
                    symbols.put(assignment[0].trim().toLowerCase(),
                                Integer.valueOf(value(assignment[1])));
                } else {
                    status = command(verb, line);
                    int severity = status & 7;
                    if (!noon && (severity == 2 || severity == 4)) {
                        return status;
                    }
                }
            }
            return status;
        }

        /** A .eq. N [.or. B .eq. M] */
        private boolean condition(String text) {
            // Only .eq. and .or. on integers are understood, unlike DCL, which also has operators
            // such as .ne., .lt. and .and. and string comparisons.
            String[] alternatives = text.toLowerCase().split("\\.or\\.");
            for (int i = 0; i < alternatives.length; i++) {
                String[] sides = alternatives[i].split("\\.eq\\.");
                if (value(sides[0]) == value(sides[1])) {
                    return true;
                }
            }
            return false;
        }

        private int value(String text) {
            text = text.trim().toLowerCase();
            if (text.equals("$severity")) {
                return status & 7;
            }
            if (text.equals("$status")) {
                return status;
            }
            Integer symbol = (Integer) symbols.get(text);
            return symbol != null ? symbol.intValue() : Integer.parseInt(text);
        }

        private int command(String verb, String line) throws IOException {
            List words = new ArrayList();
            String[] split = line.replaceFirst("^\\w+", "").trim().split("\\s+");
            for (int i = 0; i < split.length; i++) {
                if (split[i].length() > 0) {
                    words.add(split[i]);
                }
            }
            if (verb.equals("set") && words.size() > 0 && ((String) words.get(0)).equalsIgnoreCase("noon")) {
                noon = true;
                return SUCCESS;
            }
            if (verb.equals("set") && words.size() > 1 && ((String) words.get(0)).equalsIgnoreCase("default")) {
                directory = resolve((String) words.get(1), true);
                return directory.isDirectory() ? SUCCESS : ERROR;
            }
            if (verb.equals("define") && line.toLowerCase().contains("sys$error sys$output")) {
                errorToOutput = true;
                return SUCCESS;
            }
            if (verb.equals("write")) {
                String text = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
                // Only a quoted literal is written, always to the captured output, whatever
                // channel is named, while DCL's WRITE takes a channel and expressions.
                out.write((text.replace("\"\"", "\"") + "\n").getBytes());
                return SUCCESS;
            }
            if (verb.equals("cc") || verb.equals("cxx")) {
                return compile(verb.equals("cc") ? "gcc" : "g++", words);
            }
            if (verb.equals("link")) {
                return link(words);
            }
            // Any verb not handled above runs as a shell line through sh -c, where DCL would look
            // it up as its own command or a symbol.
            return execute(new String[] {"sh", "-c", line});
        }

        /** cc/cxx: the source is the last word; /object=dir places the object. */
        private int compile(String compiler, List words) throws IOException {
            File objectDirectory = directory;
            String source = null;
            for (int i = 0; i < words.size(); i++) {
                String word = (String) words.get(i);
                String object = qualifier(word, "object");
                if (object != null) {
                    objectDirectory = resolve(object, true);
                } else if (!word.startsWith("/")) {
                    source = word;
                }
            }
            File sourceFile = resolve(source, false);
            String base = sourceFile.getName().replaceFirst("\\.[^.]*$", "");
            return execute(new String[] {compiler, "-c", sourceFile.getPath(), "-o",
                                     new File(objectDirectory, base + ".obj").getPath()});
        }

        /** link: comma separated inputs, x/options files, /executable=image. */
        private int link(List words) throws IOException {
            String image = null;
            StringBuffer specs = new StringBuffer();
            for (int i = 0; i < words.size(); i++) {
                String word = (String) words.get(i);
                String executable = qualifier(word, "executable");
                if (executable != null) {
                    image = executable;
                } else if (!word.startsWith("/")) {
                    specs.append(',').append(word);
                }
            }
            List inputs = new ArrayList();
            String[] split = specs.toString().split(",");
            for (int i = 0; i < split.length; i++) {
                String spec = split[i].trim();
                if (spec.toLowerCase().endsWith("/options")) {
                    File options = resolve(spec.substring(0, spec.length() - 8), false);
                    List lines = Files.readAllLines(options.toPath());
                    for (int j = 0; j < lines.size(); j++) {
                        String input = ((String) lines.get(j)).replaceFirst("!.*", "").trim();
                        if (input.length() > 0) {
                            inputs.add(resolve(input, false).getPath());
                        }
                    }
                } else if (spec.length() > 0) {
                    inputs.add(resolve(spec, false).getPath());
                }
            }
            if (image == null) {
                image = new File((String) inputs.get(0)).getName().replaceFirst("\\.[^.]*$", "") + ".exe";
            }
            inputs.add(0, "g++");
            inputs.add(1, "-o");
            inputs.add(2, resolve(image, false).getPath());
            return execute((String[]) inputs.toArray(new String[inputs.size()]));
        }

        /** The value of /name=value among the qualifiers of one word, or null. */
        private static String qualifier(String word, String name) {
            String[] qualifiers = word.split("/");
            for (int i = 1; i < qualifiers.length; i++) {
                if (qualifiers[i].toLowerCase().startsWith(name + "=")) {
                    return qualifiers[i].substring(name.length() + 1);
                }
            }
            return null;
        }

        /** A VMS file spec, relative ones against the default directory. */
        private File resolve(String spec, boolean isDirectory) {
            File file = new File(FileUtility.openVMSPathToUnixPath(spec, isDirectory));
            return file.isAbsolute() ? file : new File(directory, file.getPath());
        }

        /** Runs a program of this machine in the default directory: exit 0 is success. */
        private int execute(String[] command) throws IOException {
            ProcessBuilder builder = new ProcessBuilder(command).directory(directory);
            File errors = File.createTempFile("dclerr", ".txt");
            builder.redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
            if (errorToOutput) {
                builder.redirectErrorStream(true);
            } else {
                builder.redirectError(errors);
            }
            Process process = builder.start();
            byte[] output = readAll(process.getInputStream());
            try {
                process.waitFor();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(output);
            err.write(Files.readAllBytes(errors.toPath()));
            errors.delete();
            // The program's exit code collapses to two statuses: 0 becomes success, and any other
            // value becomes the error severity.
            return process.exitValue() == 0 ? SUCCESS : ERROR;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /** A procedure that has already ended. */
    private static class Finished extends Process {
        private final byte[] output;
        private final byte[] errors;
        private final int status;

        Finished(byte[] output, byte[] errors, int status) {
            this.output = output;
            this.errors = errors;
            this.status = status;
        }

        /**
         * Writes go into a fresh buffer that nothing reads, unlike Process, whose output stream
         * feeds the program's standard input.
         */
        public OutputStream getOutputStream() {
            return new ByteArrayOutputStream();
        }

        public InputStream getInputStream() {
            return new ByteArrayInputStream(output);
        }

        public InputStream getErrorStream() {
            return new ByteArrayInputStream(errors);
        }

        public int waitFor() {
            return status;
        }

        public int exitValue() {
            return status;
        }

        /**
         * Does nothing, unlike Process.destroy, which ends the running program; here the procedure
         * has already finished.
         */
        public void destroy() {
        }
    }
}
