/*
 * Sends appointment requests to the default server and mirrors the results on local disk. Each
 * method builds a MetaAppointment instruction (cancel, download, synchronize or arrange), packs
 * its bytes into a ByteVector and sends it through ClientAdapter to ClientConstant.DEFAULT_SERVER
 * on ServerConstant.DEFAULT_PORT. A confirmed cancel deletes the matching file under the state
 * directory's appointments folder, while both download methods write returned MetaFile payloads
 * into FileConstant.APPOINTMENT_THEME_DIR. Failures are reported through HOptionDialog messages
 * and boolean or string results, and every method is static with no shared state.
 */
package garmeto.client;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaAppointment;
import garmeto.arch.metadata.MetaMessage;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.ByteVector;
import garmeto.util.FileOperation;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.Window;
import java.io.File;
import java.sql.Timestamp;

import javax.swing.JOptionPane;

import org.w3c.dom.Document;

public class AppointmentManager {

    /**
     * Returns true only when the server accepts the cancel; the local copy is removed after that,
     * and a failed local delete still returns true.
     */
    public static boolean cancelAppointment(Window parent, String uid, boolean promptUser) {

        if (promptUser) {
            int result = HOptionDialog.showConfirmationDialog(parent, "Garmeto - Cancel Date", "Are you sure you really want to cancel this appointment?",
                    JOptionPane.YES_NO_OPTION);

            // A dialog result of 2 aborts before anything is sent; any other value goes on with
            // the cancellation.
            if (result == 2)
                return false;
        }

        MetaAppointment metaAppoint = new MetaAppointment();
        metaAppoint.addCancelInstruction(uid);

        ByteVector data = new ByteVector(1);
        data.setInstruction(metaAppoint.getBytes());

        boolean result = ClientAdapter.booleanRequest(data, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

        // The local file is touched only after the server confirms, so a refused cancel leaves the
        // local list unchanged; the path is STATE_DIR/appointments/uid.
        if (result) {
            String path = FileConstant.STATE_DIR + File.separator + "appointments" + File.separator + uid;
            File tmp = new File(path);

            if (tmp.exists()) {
                // A failed delete only warns, since the server side already succeeded.
                if (!tmp.delete())
                    HOptionDialog.showMessageDialog("Garmeto - Remove Appoinment Error", "Unable to remove local copy of <b>" + uid + "</b> from your appointment list.");
            }
        } else
            HOptionDialog.showMessageDialog("Garmeto - Remove Appointment Error", "Unable to remove <b>" + uid + "</b> from your appointment list.");

        return result;
    }

    /**
     * Sends a download request carrying one hint per file already in the theme directory, built
     * from its last-modified time and the status MetaMessage reads from it. Returns the server's
     * information text when present and not "Unknown", otherwise the fixed no-new-date message.
     */
    public static String downloadNewAppointments() {
        MetaAppointment metaAppoint = new MetaAppointment();
        metaAppoint.addDownloadInstruction();

        File dir = new File(FileConstant.APPOINTMENT_THEME_DIR);

        File[] oldFiles = null;
        if (dir.exists()) {
            oldFiles = dir.listFiles();

            if (oldFiles != null && oldFiles.length > 0) {
                for (int i = 0; i < oldFiles.length; i++) {
                    Timestamp time = new Timestamp(oldFiles[i].lastModified());
                    MetaMessage mm = new MetaMessage(oldFiles[i]);

                    metaAppoint.addHint(oldFiles[i], time.toString(), mm.getStatus());
                }
            }
        }

        ByteVector data = new ByteVector(1);
        data.setInstruction(metaAppoint.getBytes());

        // An instance is used instead of the static helpers because the raw CacheData reply is
        // needed, not just a boolean or string.
        ClientAdapter client = new ClientAdapter(true);
        boolean isWorking = client.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
        CacheData response = null;

        // Each step runs only if the previous one succeeded; a failed init or send leaves response
        // null, so the method falls through to the default message.
        if (isWorking)
            isWorking = client.send(data);
        if (isWorking)
            response = client.recieveRaw();

        if (response != null && response.getSize() > 0) {
            client.close();

            String dataStr = response.getInstruction();
            // Returned files are written into the existing directory without clearing it first,
            // unlike downloadAppointments.
            if (dataStr != null && dataStr.length() > 0 && dataStr.indexOf("<MetaFile") >= 0)
                RemoteDataManager.convertToFile(response, FileConstant.APPOINTMENT_THEME_DIR);

            if (dataStr != null && dataStr.length() > 0 && dataStr.indexOf("<information") >= 0) {
                Document doc = DOMTag.parse(dataStr);
                String info = TagExtractor.extractTagValue(doc, "information");

                // An information value of "Unknown" falls through to the default message.
                if (info.compareTo("Unknown") != 0)
                    return info;
            }

            response.cleanup();
        }

        return "No new date found.";
    }

    /**
     * Replaces the whole appointment theme directory with the server's copy, but only when the
     * reply contains MetaFile data, so an empty or failed reply keeps the local files.
     */
    public static void downloadAppointments() {
        MetaAppointment metaAppoint = new MetaAppointment();
        metaAppoint.addSynchronizeInstruction();

        ByteVector data = new ByteVector(1);
        data.setInstruction(metaAppoint.getBytes());

        ClientAdapter client = new ClientAdapter(true);
        boolean isWorking = client.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

        CacheData response = null;

        if (isWorking)
            isWorking = client.send(data);
        if (isWorking)
            response = client.recieveRaw();

        if (response != null && response.getSize() > 0) {
            client.close();

            String dataStr = response.getInstruction();
            if (dataStr != null && dataStr.length() > 0 && dataStr.indexOf("<MetaFile") >= 0) {
                File dir = new File(FileConstant.APPOINTMENT_THEME_DIR);
                // Clearing before writing drops local files that the server no longer sends.
                FileOperation.removeEntireDirectory(dir);

                RemoteDataManager.convertToFile(response, FileConstant.APPOINTMENT_THEME_DIR);
            }

            response.cleanup();
        }
    }

    /**
     * Returns true only when the server reply contains "true"; a null or empty reply returns false
     * without any dialog.
     */
    public static boolean setAppointment(String url, String info, long dateTime) {
        // Refuses an appointment with the logged-in user's own UID before any network call.
        if (HLoginPanel.getUID().compareTo(url) == 0) {
            HOptionDialog.showMessageDialog("Garmeto - Appointment Warning", "You cannot date yourself. Please select another user.");
            return false;
        }

        MetaAppointment metaAppoint = new MetaAppointment();
        // The time is sent as its decimal string, so 1000 becomes "1000".
        metaAppoint.addAppointmentInstruction(url, info, dateTime + "");

        ByteVector data = new ByteVector(1);
        data.setInstruction(metaAppoint.getBytes());

        String dataReturned = ClientAdapter.instructionRequest(data, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

        if (dataReturned != null && dataReturned.length() > 0) {
            // The reply is matched by substring, so a reply containing "true" counts as success
            // even if it also contains "blocked".
            if (dataReturned.indexOf("true") != -1)
                return true;
            else if (dataReturned.indexOf("blocked") != -1)
                HOptionDialog.showMessageDialog("Garmeto - Set Appointment Error", "<html><b>" + DataBrowsingManager.getDisplayName(url)
                        + "</b> has blocked your appointment.</html>");
            else
                HOptionDialog.showMessageDialog("Garmeto - Set Appointment Error", "<html>Unable to arrange appointment with <b>" + DataBrowsingManager.getDisplayName(url)
                        + "</b>.</html>");
        }

        return false;
    }
}
