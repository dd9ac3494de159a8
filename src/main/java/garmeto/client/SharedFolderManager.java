/*
 * Sends shared-folder requests to the default server for removing a named shared item and
 * uploading a local file. Each method builds an instruction payload, passes it to ClientAdapter
 * with the default server and port, and reports failures through dialogs. For uploads, the file is
 * cached first and the instruction is attached to that cache. The cache is cleaned up on every
 * path after it is created.
 */
package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Progression;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaSharedFolder;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HReportDialog;
import garmeto.util.ByteVector;
import garmeto.util.CacheOperation;
import garmeto.util.FileCache;
import garmeto.util.xml.DOMTag;

import java.awt.Window;
import java.io.File;
import java.sql.Timestamp;

public class SharedFolderManager
{
    public static boolean removeItem(Window parent, String name)
    {
        int ans = HOptionDialog.showConfirmationDialog(parent, "Garmeto - Remove Shared Item",
                          "Are you sure you really want to remove this shared item?",
                          0);

        // A dialog answer of 2 aborts the removal before any request is built, so the server is
        // never contacted.
        if (ans == 2)
            return(false);

        // prepare the removal request
        DOMTag header = new DOMTag("http://www.garmeto.com", "remove",
                "garmeto.server.instruction.SharedFolder", false, 1, true);
        // The tag's type comes from the argument's runtime class, and a null name throws
        // NullPointerException here.
        header.appendTag("item", name.getClass().getName(), name);

        // connect to the server
        ByteVector bv = new ByteVector(1);
        bv.setInstruction(header.toString().getBytes());

        boolean isSuccess = ClientAdapter.booleanRequest(bv, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

        if (!isSuccess)
            HOptionDialog.showMessageDialog("Garmeto - Remove Shared Item Error",
                "Unable to remove <b>"+name+"</b> from your shared item list.");

        return(isSuccess);
    }

    public static boolean uploadFile(String keyword, File file, String comments, Progression prog)
    {
        // A null or missing file returns false silently, while an existing zero-length file is
        // refused with a warning.
        if ((file != null) && file.exists() && (file.length() > 0))
        {
            MetaSharedFolder folder = new MetaSharedFolder();
            folder.addUploadInstruction();

            Timestamp time = new Timestamp(file.lastModified());

            // Null or empty comments are replaced with fixed default text before being stored in
            // the hint.
            if ((comments == null) || (comments.length() <= 0))
                comments = "No comments.";

            folder.addHint(file, time.toString(), comments);

            FileCache cache = new FileCache(FileConstant.CACHE_DIR);
            CacheOperation cop = new CacheOperation();

            // The instruction is attached only after caching succeeds, because the cache object is
            // what gets sent.
            if (cop.cacheFile(file.getAbsolutePath(), cache))
            {
                cache.setInstruction(folder.getBytes());

                String result = ClientAdapter.instructionRequest(cache, ClientConstant.DEFAULT_SERVER,
                                ServerConstant.DEFAULT_PORT, prog);

                if ((result != null) && (result.length() > 0))
                {
                    cache.cleanup();
                    // Success is decided solely by finding "Upload:" anywhere in the reply. Any
                    // other non-empty reply is shown to the user, and false is returned.
                    boolean isUploaded = (result.indexOf("Upload:") >= 0);

                    if (!isUploaded)
                        HReportDialog.reportResponse(result);

                    return(isUploaded);
                }
                else
                    cache.cleanup();
            }
            else
            {
                HOptionDialog.showMessageDialog("Garmeto - File Upload Error",
                    "Unable to upload shared file "+file.getAbsolutePath()+" to the remote server.");
                cache.cleanup();
            }
        }
        else
        if ((file != null) && file.exists())
            HOptionDialog.showMessageDialog("Garmeto - File Upload Warning",
                "You cannot upload empty shared file "+file.getAbsolutePath()+" to the remote server.");

        return(false);
    }
}
