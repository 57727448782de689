/*
 * Tests the Version command-line entry point by capturing what it prints. It checks the default
 * banner, the build property lines printed for "-ForBuild" (mixed case, while the usage text shows
 * it in lowercase), and that an unknown or repeated argument throws a RuntimeException carrying
 * the usage message.
 */
package com.prilavia.nvx.rumi.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {

    private static String run(final String... args) {
        final PrintStream out = System.out;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Version.main(args);
        } finally {
            // Restoring in finally keeps a thrown usage error from leaving standard output
            // redirected for later tests.
            System.setOut(out);
        }
        // Dropping carriage returns lets the expected "\n" strings match on platforms whose line
        // separator is CRLF.
        return bytes.toString().replace("\r", "");
    }

    @Test
    public void printsVersionOrBuildProperties() {
        assertEquals("nvx-rumi-event v4.0 (build 630)\n", run());
        assertEquals("build.version=4.0.630\nbuild.releaseversion=4.0\n", run("-ForBuild"));
    }

    @Test
    public void rejectsOtherArguments() {
        // Covers both an unknown flag and a valid flag given twice.
        for (final String[] args : new String[][] { { "-build" }, { "-forbuild", "-forbuild" } }) {
            try {
                run(args);
                fail("accepted " + String.join(" ", args));
            } catch (RuntimeException e) {
                assertEquals("[Incorrect usage] Usage: Version [-forbuild]", e.getMessage());
            }
        }
    }
}
