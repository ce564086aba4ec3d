/*
 * Runs RestartDriver twice, each time in a JVM of its own, with user.home pointing at the same
 * temporary directory, so any files the program writes under that home carry over from the first
 * run to the second. The "change" run must come first, since the "check" run reads back what it
 * left, and the test then asserts on the lines the child printed.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Job 21: settings (store "b") and progress (store "a") survive a restart of the MIDlet. Two
 * programs run in turn in JVMs of their own, sharing record-store files in a fresh user.home.
 */
public class SaveReloadTest {
    static String run(File home, String script) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getPath(), "-Djava.awt.headless=true",
                "-cp", System.getProperty("java.class.path"), RestartDriver.class.getName(), script);
        // Merging stderr into stdout means one stream holds everything, so a child crash shows up
        // in the assertion message.
        pb.redirectErrorStream(true);
        Process p = pb.start();
        StringBuffer out = new StringBuffer();
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        // The output is read to its end before waitFor, so a full pipe cannot stall the child.
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            out.append(line).append('\n');
        }
        p.waitFor();
        return out.toString();
    }

    @Test
    public void job21_languageSoundAndOptionsSurviveARestart() throws Exception {
        File home = File.createTempFile("home", "");
        // createTempFile only reserves a unique name; deleting that file and making a directory
        // there gives an empty home.
        home.delete();
        home.mkdirs();
        String first = run(home, "change");
        assertTrue(first, first.indexOf("exited=true") >= 0);
        String second = run(home, "check");
        assertTrue(second, second.indexOf("sound question first=true") >= 0);
        assertTrue(second, second.indexOf("language=1") >= 0);
        assertTrue(second, second.indexOf("text=fr T1:321") >= 0);
        assertTrue(second, second.indexOf("sound=false") >= 0);
        assertTrue(second, second.indexOf("screen option=true") >= 0);
        assertTrue("progress store reloaded", second.indexOf("music off=true") >= 0);
        delete(home);
    }

    static void delete(File file) {
        File[] files = file.listFiles();
        // listFiles returns null for a plain file, which ends the recursion there.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
