/*
 * Launches the client jar in a child JVM, restarts it after failures and rotates upgraded copies,
 * while a loopback port is used to keep a second launcher from running. main first calls
 * checkStartState, which connects to port 13137 and exits if a running instance answers with a
 * numeric timestamp older than now. It then binds that same port and hands it to
 * InstanceRegistryThread, which answers each connection with the current time. If binding fails,
 * bindError asks whether to continue. After that, main loops: it runs the child and ends when the
 * child exits with 0; otherwise it either installs a pending upgrade, restores the copy that
 * upgrade replaced, or asks to restart.
 */
package garmeto.util;

import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.dialog.HOptionDialog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ServerSocketFactory;
import javax.swing.JOptionPane;

public class Failsafe {
    private void checkStartState() {
        String timeStamp = null;

        try {
            // Any failure here, such as nothing listening, leaves timeStamp null, so the launcher
            // carries on as the only instance.
            Socket socket = new Socket("127.0.0.1", 13137);
            BufferedReader r = new BufferedReader(
                new InputStreamReader(socket.getInputStream()));

            timeStamp = r.readLine();

            r.close();
            socket.close();
        } catch (Exception e) {
            // connection failure...client not started or port blocked.
        }

        if ((timeStamp != null) && (timeStamp.length() > 0)) {
            try {
                // A non-numeric reply throws and is swallowed by the empty catch, so it is treated
                // like no reply.
                long timeStampAsLong = (new Long(timeStamp)).longValue();

                // The responder wrote its clock reading at reply time, so a genuine answer is
                // normally just earlier than now and passes this test.
                if (System.currentTimeMillis() > timeStampAsLong) {
                    DefaultTheme.setLookAndFeel(null);
                    HOptionDialog.showMessageDialog(
                        "Garmeto - Startup Warning",
                        "<html>Garmeto is already running! Only a single copy is allowed to<br>" +
                        "run at any one time. This instance will <b>self exit</b> after this<br>" +
                        "message dialog has been closed.</html>");
                    System.exit(-1);
                }
            } catch (Exception e) {
            }
        }
    }

    private ServerSocket createServerSocket() {
        try {
            // A backlog of 5 queues that many pending connections. A bind failure, usually because
            // another process holds the port, falls through to bindError and yields null.
            return ServerSocketFactory.getDefault()
                        .createServerSocket(13137, 5);
        } catch (Exception e) {
            bindError();

            return null;
        }
    }

    private void startInstanceRegistry(ServerSocket ss) {
        Thread t = new Thread(new InstanceRegistryThread(ss));
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    private void bindError() {
        DefaultTheme.setLookAndFeel(null);

        if (HOptionDialog.showConfirmationDialog(null,
                                                 "Garmeto - Startup Warning",
                "<html>Garmeto may already be running! Only a single copy is allowed to<br>" +
                "run at any one time.<br><br><center><b>Do you really want to start this copy?</b></center></html>",
                JOptionPane.YES_NO_OPTION) == 2) {
            System.exit(-1);
        }
    }

    private class InstanceRegistryThread implements Runnable {
        private ServerSocket ss;

        protected InstanceRegistryThread(ServerSocket ss) {
            this.ss = ss;
        }

        public void run() {
            // Runs until main closes the socket before a normal exit. A null socket ends the
            // thread at once.
            while ((ss != null) && !ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    BufferedWriter w = new BufferedWriter(new OutputStreamWriter(
                                s.getOutputStream()));
                    String timeStamp = "" + System.currentTimeMillis();
                    w.write(timeStamp, 0, timeStamp.length());
                    w.newLine();
                    w.flush();
                    w.close();

                    s.close();
                } catch (Exception e) {
                    // Errors after the socket is closed are expected shutdown noise. Any other
                    // error re-raises the startup question, which can end the process.
                    if (!ss.isClosed()) {
                        bindError();
                    }
                }
            }
        }
    }

    public static void main(String[] args) {
        Failsafe fs = new Failsafe();
        fs.checkStartState();

        ServerSocket ss = fs.createServerSocket();

        if (ss != null) {
            fs.startInstanceRegistry(ss);
        }

        // an attempt to 'assist' the OS in executing the listening thread.
        Thread.yield();

        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator +
            "java";

        // Where bin/java has no extension-less file, as on Windows, the javaw.exe beside it is
        // tried. For example, java.home C:\jre leads to C:\jre\bin\javaw.exe.
        if (!(new File(java)).exists()) {
            File tmp = new File(java + "w.exe");

            if (!tmp.exists()) {
                DefaultTheme.setLookAndFeel(null);
                HOptionDialog.showMessageDialog(
                    "Garmeto - Startup Error",
                    "<html>Unable to start Garmeto because your java runtime cannot be found.<br>" +
                    "Process will <b>self exit</b> after this<br>message dialog has been closed.</html>");
                System.exit(-1);
            }

            java = tmp.getAbsolutePath();
        }

        String javaClassPath = System.getProperty("java.class.path");

        String upgradeDir = FileConstant.HOME_DIR + "upgrade";

        File curFile = new File(upgradeDir + File.separator + "garmeto.jar");

        String fn;

        // Keeps everything up to the last separator of the class path. For example,
        // /opt/app/failsafe.jar gives /opt/app/garmeto.jar. With no separator, lastIndexOf gives
        // -1, so the result is plain garmeto.jar.
        String beside = javaClassPath.substring(0,
                javaClassPath.lastIndexOf(File.separator) + 1) +
            "garmeto.jar";

        // An empty upgrade jar is ignored so a broken download is not launched.
        if (curFile.exists() && (curFile.length() > 0)) {
            fn = curFile.getAbsolutePath();
        } else {
            fn = beside;
        }

        // the copy a new upgrade replaced, put back if the upgrade fails to run
        File previous = null;

        DefaultTheme.setLookAndFeel(null);

        for (;;) {
            try {
                // the client's output goes to ours: a pipe nobody reads would stall it
                Process p = new ProcessBuilder(java, "-jar", fn).inheritIO().start();

                // Blocks until the child exits. Any exit code other than 0, or a failure to start,
                // falls through to the recovery checks below.
                if (p.waitFor() == 0) {
                    if (ss != null) {
                        ss.close();
                    }
                    System.exit(0); // ends normally.
                }
            } catch (Exception e) {
            }

            // check to see if a new upgrade file is available,
            File upgradeVersion = new File(upgradeDir + File.separator +
                    "upgrade.version");

            // A non-null previous means the copy just run was a fresh upgrade. Its failure,
            // without a new marker, rolls back to the saved directory.
            if (!upgradeVersion.exists() && (previous != null)) {
                // the new upgrade has failed: put back the copy it replaced.
                FileOperation.removeEntireDirectory(new File(upgradeDir));
                previous.renameTo(new File(upgradeDir));
                previous = null;
                // After a rollback, the jar beside the launcher is used if no upgrade jar is left.
                fn = curFile.exists() ? curFile.getAbsolutePath() : beside;

                continue;
            }

            if (!upgradeVersion.exists()) {
                // startup has failed.
                if (HOptionDialog.showConfirmationDialog(null,
                                                             "Garmeto - Process Error",
                        "<html>Garmeto has been terminated unexpectedly!<br><br>" +
                        "<center><b>Do you want to restart it again?</b></center></html>",
                        JOptionPane.YES_NO_OPTION) == 2) {
                    System.exit(-1);
                } else {
                    continue; // loop back and try again.
                }
            }

            // an upgrade has been installed (the client exits for it): drop
            // the marker and start the new copy.
            upgradeVersion.delete();

            // UpdateManager has unpacked the new copy into upgrade~ when an
            // upgrade was already installed, else into upgrade.
            File oldUpgradeDirectory = new File(upgradeDir + "~");

            // Any older backup is cleared first so the current upgrade directory can be renamed to
            // this name.
            previous = new File(upgradeDir + ".old");
            FileOperation.removeEntireDirectory(previous);

            if (oldUpgradeDirectory.exists()) {
                // keep the current copy until the new one has run.
                new File(upgradeDir).renameTo(previous);

                if (!oldUpgradeDirectory.renameTo(new File(upgradeDir))) {
                    HOptionDialog.showMessageDialog(
                        "Garmeto - Upgrade Error",
                        "<html>Unable to install new upgrade file. System will<br>" +
                        "revert to the last working copy of Garmeto.</html>");
                }
            }

            // After installing, the next pass always runs the jar in the upgrade directory.
            fn = curFile.getAbsolutePath();
        }
    }
}
