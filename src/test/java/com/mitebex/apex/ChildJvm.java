package com.mitebex.apex;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        for (String key : System.getProperties().stringPropertyNames())
            if (key.startsWith("JDBC_"))
                command.add("-D" + key + "=" + System.getProperty(key));
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream())
        {
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0;)
                out.write(chunk, 0, n);
        }
        return new ChildJvm(process.waitFor(), new String(out.toByteArray(), StandardCharsets.UTF_8));
    }
}
