/*
 * Checks that the licence check refuses a file that is not a licence and ends the JVM. Because
 * that exit would kill the test runner, the check runs in a child JVM through main. The test reads
 * all the child's output and expects exit code 0, the refusal message, and no acceptance line.
 */
package com.ai.ipu.push.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LicenseVertifyTest {

    /** Run in a child JVM: the licence check exits the JVM when it refuses */
    public static void main(String[] args) {
        // The next line prints only if vertify() returns. The test uses its absence to show that
        // the JVM was stopped.
        new LicenseVertify(args[0], "ipu-push").vertify();
        System.out.println("licence accepted");
    }

    @Test(timeout = 30000)
    public void invalidLicenceIsRefusedAndTheJvmExits() throws Exception {
        File licence = File.createTempFile("ipu", ".lic");
        licence.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(licence)) {
            out.write("not a licence".getBytes("UTF-8"));
        }
        // Uses the same java binary and classpath as the test. redirectErrorStream merges stderr
        // into stdout, so the message is found whichever stream it goes to.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8",
                "-cp", System.getProperty("java.class.path"), LicenseVertifyTest.class.getName(), licence.getPath())
                .redirectErrorStream(true).start();
        // The "\\A" delimiter makes next() return everything up to end of stream, that is, until
        // the child closes its output. Reading before waitFor keeps the child from blocking on a
        // full pipe.
        String output = new Scanner(child.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(child.waitFor(20, TimeUnit.SECONDS));
        // A refused licence still ends the JVM with status 0, so the exit code alone cannot tell
        // acceptance from refusal.
        assertEquals(0, child.exitValue());
        assertTrue(output, output.contains("非法的证书~"));
        assertFalse(output, output.contains("licence accepted"));
    }
}
