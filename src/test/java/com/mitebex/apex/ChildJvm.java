/*
 * Assembles the child's command, runs it in the given folder with both output streams merged into
 * a temp file, and waits with an optional time limit. It then returns the exit code and the file's
 * text, and deletes the file either way.
 */
package com.mitebex.apex;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in a child JVM with the test class path, this JVM's options (--add-opens)
 * and its JDBC_* settings, for mains that end with System.exit.
 */
public final class ChildJvm
{
    public final int exitCode;
    public final String output;

    private ChildJvm(int exitCode, String output)
    {
        this.exitCode = exitCode;
        this.output = output;
    }

    public static ChildJvm run(File dir, Class<?> main, String... args) throws Exception
    {
        // A limit of 0 seconds means waiting without a limit.
        return run(dir, 0, new ArrayList<String>(), main, args);
    }

    /**
     * With the tool's JVM options (-Dname=value); a program whose JVM does not end by itself is ended after that many
     * seconds (exit code -1).
     */
    public static ChildJvm run(File dir, int seconds, List<String> options, Class<?> main, String... args) throws Exception
    {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // Caller options are added after these, so a -D name given in both places appears twice
        // with the caller's value last.
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("JDBC_"))
                command.add("-D" + key + "=" + System.getProperty(key));
        command.addAll(options);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        // A file rather than a pipe holds the output, so a chatty child cannot block on a full
        // pipe buffer while the parent waits.
        File output = File.createTempFile("child", ".out");
        try
        {
            Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(output).start();
            // A non-positive limit skips the timed wait, and the untimed waitFor below then blocks
            // until the child exits.
            boolean ended = seconds <= 0 || process.waitFor(seconds, TimeUnit.SECONDS);
            if (!ended)
                process.destroyForcibly();
            // After destroyForcibly this waits for the kill to finish; the code is then replaced
            // by -1.
            int exitCode = process.waitFor();
            return new ChildJvm(ended ? exitCode : -1, new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
        }
        finally
        {
            output.delete();
        }
    }
}
