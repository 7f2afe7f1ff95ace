package com.mitebex.installer.ant;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 39: the installer's Ant helper writes a system property, or its default, into a file. */
public class GetSystemPropertyTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesThePropertyOrTheDefault() throws Exception
    {
        File set = tmp.newFile();
        File unset = tmp.newFile();
        System.setProperty("getsystemproperty.test", "C:/telviro");
        GetSystemProperty.main(new String[] { "getsystemproperty.test", "fallback", set.getPath() });
        GetSystemProperty.main(new String[] { "getsystemproperty.unset", "fallback", unset.getPath() });
        assertEquals("C:/telviro", new String(Files.readAllBytes(set.toPath()), StandardCharsets.UTF_8));
        assertEquals("fallback", new String(Files.readAllBytes(unset.toPath()), StandardCharsets.UTF_8));
    }
}
