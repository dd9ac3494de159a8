/*
 * Downloads a remote sandbox file from the server into a local file, either from the user's inbox
 * or from a shared resource that also takes a passcode. Each download method checks its arguments
 * and builds a MetaSandbox instruction that includes the byte count returned by initProgressBar.
 * It sends the instruction through a ClientAdapter and then streams the reply socket into the file
 * in append mode. The shared Progression is advanced after every chunk and polled for a stop
 * request. Progress units are kilobytes when the expected size exceeds 1024 bytes and bytes
 * otherwise, a rule initProgressBar and setProgressValue both apply.
 */
package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.Progression;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaSandbox;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.util.ByteVector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

public class SandboxManager
{
	public static void downloadInbox(String sourceResource, File destinationFile, long fileSize, Progression progress)
	{
		if (destinationFile != null && sourceResource != null && sourceResource.length() > 0)
		{
	        // Specify what information should be sent to server
			MetaSandbox sandbox = new MetaSandbox();
			// initProgressBar returns the length of any file already on disk, so the instruction
			// carries that byte count, which pairs with the append-mode writer below.
			sandbox.addDownloadInboxInstruction(sourceResource, initProgressBar(destinationFile, fileSize, progress));
			ByteVector sandboxVector = new ByteVector(1);
	      	sandboxVector.setInstruction(sandbox.getBytes());
	    
	        // CLIENT INTERACTING WITH SERVER
	    	ClientAdapter workspace = new ClientAdapter(true);
	    	Socket sandboxReply  = null;
	    	
	    	// sandboxReply stays null unless both connecting and sending succeed, so either
	    	// failure skips the whole download without a message.
	    	if (workspace.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT))
	    	{
	    		if (workspace.send(sandboxVector))
	    		{
	    			sandboxReply = workspace.getClientSocket();
	    		}
	    	}
	    	
	    	if (sandboxReply != null)
	    	{		        	
	        	// Download the file
	 	    	byte arrayBytes[] = new byte[8192];
	        	int readBytes = 0;
	        	int totalBytes = 0;
            	try
            	{
            		// Parent directories are created first so createNewFile can succeed for a path
            		// whose folders do not exist yet.
            		if (!destinationFile.exists())
            		{
            			destinationFile.getParentFile().mkdirs();
            			destinationFile.createNewFile();
            		}

            		BufferedInputStream blockInputStream = new BufferedInputStream(sandboxReply.getInputStream());
            		// The true argument opens the file in append mode, so received bytes go after
            		// whatever the file already holds.
            		BufferedOutputStream blockOutputStream = new BufferedOutputStream(new FileOutputStream(destinationFile, true));

            		progress.setIndeterminate(false);
    	    		while ((readBytes = blockInputStream.read(arrayBytes, 0, arrayBytes.length)) != -1)
    	    		{
    	    			blockOutputStream.write(arrayBytes, 0, readBytes);
    	    			blockOutputStream.flush();
    	    			
    	    			// Only readBytes is reported, not the whole buffer size, because the final
    	    			// read usually returns fewer than 8192 bytes.
    	    			setProgressValue(fileSize, progress, readBytes);
    	    			
    	    			// The stop check runs after the write, so a stop request still keeps the
    	    			// chunk just received in the file.
    	    			if (progress.isStop())
    	    			{
    	    				break;
    	    			}
    	    		}
    	    		blockOutputStream.close();
            	} catch (IOException e) {
            		HOptionDialog.showMessageDialog("Garmeto - Sandbox Download Warning", "The download could not be completed: " + e.getMessage());
            	}
	    		
	    		workspace.close();
	    		// Passes the file length minus the current bar value as the extra amount. For
	    		// example, a 500-byte file with the bar at 300 adds 200, ending at 500.
	    		setProgressValue(fileSize, progress, (int)(destinationFile.length()-progress.getValue()));
	    	}
	    }
		else
		{
			HOptionDialog.showMessageDialog("Garmeto - Sandbox Download Warning", "Invalid remote sandbox source file and/or local destination file.");
		}
	}

	/**
	 * Works like downloadInbox, except that the instruction also carries the passcode alongside
	 * the resource name.
	 */
	public static void downloadShared(String passcode, String sourceResource, File destinationFile, long fileSize, Progression progress)
	{
		if (destinationFile != null && sourceResource != null && sourceResource.length() > 0)
		{
	        // Specify what information should be sent to server
			MetaSandbox sandbox = new MetaSandbox();
			sandbox.addDownloadSharedInstruction(passcode, sourceResource, initProgressBar(destinationFile, fileSize, progress));
			ByteVector sandboxVector = new ByteVector(1);
	      	sandboxVector.setInstruction(sandbox.getBytes());
	    
	        // CLIENT INTERACTING WITH SERVER
	    	ClientAdapter workspace = new ClientAdapter(true);
	    	Socket sandboxReply  = null;
	    	
	    	if (workspace.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT))
	    	{
	    		if (workspace.send(sandboxVector))
	    		{
	    			sandboxReply = workspace.getClientSocket();
	    		}
	    	}
	    	
	    	if (sandboxReply != null)
	    	{		        	
	        	// Download the file
	 	    	byte arrayBytes[] = new byte[8192];
	        	int readBytes = 0;
	        	int totalBytes = 0;
            	try
            	{
            		if (!destinationFile.exists())
            		{
            			destinationFile.getParentFile().mkdirs();
            			destinationFile.createNewFile();
            		}

            		BufferedInputStream blockInputStream = new BufferedInputStream(sandboxReply.getInputStream());
            		BufferedOutputStream blockOutputStream = new BufferedOutputStream(new FileOutputStream(destinationFile, true));

            		progress.setIndeterminate(false);
    	    		while ((readBytes = blockInputStream.read(arrayBytes, 0, arrayBytes.length)) != -1)
    	    		{
    	    			blockOutputStream.write(arrayBytes, 0, readBytes);
    	    			blockOutputStream.flush();
    	    			
    	    			setProgressValue(fileSize, progress, readBytes);
    	    			
    	    			if (progress.isStop())
    	    			{
    	    				break;
    	    			}
    	    		}
    	    		blockOutputStream.close();
            	} catch (IOException e) {
            		HOptionDialog.showMessageDialog("Garmeto - Sandbox Download Warning", "The download could not be completed: " + e.getMessage());
            	}
	    		
	    		workspace.close();
	    		setProgressValue(fileSize, progress, (int)(destinationFile.length()-progress.getValue()));
	    	}
	    }
		else
		{
			HOptionDialog.showMessageDialog("Garmeto - Sandbox Download Warning", "Invalid remote sandbox source file and/or local destination file.");
		}
	}
	
	/**
	 * Sets the bar range from fileSize and its start from the existing file, using kilobytes above
	 * 1024 bytes. For example, fileSize 5000 gives a maximum of 4, and an existing 3000-byte file
	 * starts the bar at 2. Returns the existing byte count, or 0 when the file is absent.
	 */
	private static long initProgressBar(File file, long fileSize, Progression progress)
	{
		long existingBytes = 0;
		
      	
        if (progress != null)
        {
			progress.setMinimum(0);
			
			if (progress != null)
			{
				// A fileSize of exactly 1024 stays in byte units, since the test is strictly
				// greater.
				if (fileSize > 1024)
				{
					progress.setMaximum((int)(fileSize/1024));
				}
				else
				{
					progress.setMaximum((int)fileSize);
				}
			}
        }
        
        if (file.exists())
        {
        	existingBytes = file.length();
        	
        	if (progress != null)
			{
				if (fileSize > 1024)
				{
					progress.setValue((int)(existingBytes/1024));
				}
				else
				{
					progress.setValue((int)existingBytes);
				}
			}
        }
        return existingBytes;
	}
	
	/**
	 * Adds additionalValue to the bar, divided by 1024 only when fileSize exceeds 1024. Integer
	 * division drops remainders: a chunk of 8192 bytes adds 8, but one of 1000 bytes adds 0.
	 */
	private static void setProgressValue(long fileSize, Progression progress, int additionalValue)
	{
		if (progress != null)
		{
			int currentValue = progress.getValue();
			
			if (fileSize > 1024)
			{
				progress.setValue(currentValue+(additionalValue/1024));
			}
			else
			{
				progress.setValue(currentValue+additionalValue);
			}
		}
	}
}
