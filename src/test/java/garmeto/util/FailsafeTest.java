package garmeto.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The upgrade's relaunch: Failsafe, started from the jar it sits in, runs the client
 * jar beside it (here a fake client that notes its runs), refuses a second
 * instance, and puts back the previous copy when a new upgrade fails.
 */
class FailsafeTest
{
    @TempDir
    File dir;

    /**
     * The fake client: notes its name in $FAILSAFE_LOG and ends with the exit
     * code of its run ("hold" waits for the file $FAILSAFE_LOG.stop, then 0).
     */
    public static class Fake
    {
        /**
         * plan.txt holds the name, then one exit code per run. Run n, counting earlier log lines
         * equal to the name, uses entry n+1, and the last entry repeats.
         */
        public static void main(String[] args) throws Exception
        {
            File log = new File(System.getenv("FAILSAFE_LOG"));
            String[] plan;

            try (InputStream in = Fake.class.getResourceAsStream("/plan.txt"))
            {
                plan = new String(in.readAllBytes()).split(" ");
            }

            int runs = 0;

            if (log.exists())
                for (String line : Files.readAllLines(log.toPath()))
                    if (line.equals(plan[0]))
                        runs++;

            Files.write(log.toPath(), (plan[0]+"\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            // For "v2 -9 0" the first run exits -9 and every later run exits 0.
            String code = plan[Math.min(runs+1, plan.length-1)];

            while (code.equals("hold") && !new File(log+".stop").exists())
                Thread.sleep(100);

            System.exit(code.equals("hold") ? 0 : Integer.parseInt(code));
        }
    }

    /** a garmeto.jar running Fake with that plan, the client's classes on its class path (for Failsafe) */
    private File jar(File folder, String plan) throws Exception
    {
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Fake.class.getName());
        // Failsafe's own classes are reached through this Class-Path, since the jar holds only
        // Fake and plan.txt.
        m.getMainAttributes().put(Attributes.Name.CLASS_PATH,
            Failsafe.class.getProtectionDomain().getCodeSource().getLocation().toString());
        folder.mkdirs();
        File jar = new File(folder, "garmeto.jar");

        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar.toPath()), m))
        {
            String fake = Fake.class.getName().replace('.', '/')+".class";
            out.putNextEntry(new JarEntry(fake));
            out.write(Fake.class.getResourceAsStream("/"+fake).readAllBytes());
            out.putNextEntry(new JarEntry("plan.txt"));
            out.write(plan.getBytes());
        }

        return jar;
    }

    /** java -cp app/garmeto.jar garmeto.util.Failsafe, as the README starts it */
    private Process failsafe() throws Exception
    {
        // user.home inside the temp dir makes the client's upgrade folder
        // dir/home/.garmeto/upgrade, where the second test prepares it.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home")+"/bin/java",
            "-Duser.home="+new File(dir, "home"), "-cp", new File(dir, "app/garmeto.jar").getPath(),
            Failsafe.class.getName());
        pb.environment().put("FAILSAFE_LOG", new File(dir, "log").getPath());
        // Output goes to a file, so a child that writes a lot never blocks on a full pipe.
        pb.redirectErrorStream(true).redirectOutput(new File(dir, "out"));

        return pb.start();
    }

    private List<String> log() throws Exception
    {
        File log = new File(dir, "log");

        return log.exists() ? Files.readAllLines(log.toPath()) : Arrays.asList();
    }

    @Test
    void runsTheJarBesideItAndRefusesASecondInstance() throws Exception
    {
        jar(new File(dir, "app"), "v1 hold");
        Process first = failsafe();
        Process second = null;

        try
        {
            // Waits up to 10 s for the first client run to log its name.
            for (int i=0;i<100 && log().isEmpty();i++)
                Thread.sleep(100);
            assertEquals(Arrays.asList("v1"), log());

            second = failsafe();
            // The exit of the second instance is not checked. The wait only gives it time to start
            // a client if it wrongly would; the log must still hold one v1.
            second.waitFor(5, TimeUnit.SECONDS); // it shows its warning
            assertEquals(Arrays.asList("v1"), log());

            // Releases the "hold", which makes the client exit 0.
            new File(dir, "log.stop").createNewFile();
            assertTrue(first.waitFor(20, TimeUnit.SECONDS));
            assertEquals(0, first.exitValue());
        }
        finally
        {
            // destroy in finally, so a failed assertion leaves no process running.
            first.destroy();
            if (second != null)
                second.destroy();
        }
    }

    @Test
    void putsBackThePreviousCopyWhenAnUpgradeFails() throws Exception
    {
        jar(new File(dir, "app"), "v1 0");
        File upgrade = new File(dir, "home/.garmeto/upgrade");
        jar(upgrade, "v2 -9 0");                        // installs v3, exits for it, then works
        jar(new File(upgrade+"~"), "v3 1");             // the new upgrade fails
        new File(upgrade, "upgrade.version").createNewFile();

        Process p = failsafe();

        try
        {
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
            // v2 exits -9, then v3 from upgrade~ exits 1, then the put-back v2 exits 0. v1 in app
            // never runs.
            assertEquals(Arrays.asList("v2", "v3", "v2"), log());
        }
        finally
        {
            p.destroy();
        }
    }
}
