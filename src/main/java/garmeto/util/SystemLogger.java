/*
 * Appends log lines to a file that depends on the mode: a fixed client log under the home
 * directory, or on the server either a path set through setIMLogFile or a numbered file in the log
 * directory that moves on once the current one reaches the size limit. Each print method builds a
 * line, asks getLogFile for the target, appends it through DataIOHandler, and writes to standard
 * error when no file is returned or the append throws. The mode and the IM path are static state.
 * setMode in server mode also packs the existing log directory with tar, then passes it to
 * FileOperation.removeEntireDirectory.
 */
package garmeto.util;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;

public class SystemLogger
{
    /**
     * 5*1024*1024 = 5,242,880 bytes; a numbered log at or above this size is passed over.
     */
    private static final long SIZE_LIMIT = 5*1024*1024;  
    /**
     * Kept between calls, so the scan resumes from the last file it chose instead of 0.log; it
     * only ever grows.
     */
    private static int index = 0;
    private static boolean isClient = false;

    private static String CLIENT_LOG = FileConstant.HOME_DIR+File.separator+"client"+".log";
    private static String IM_LOG;
       
    
    /**
     * All members are static, so instances are not needed.
     */
    protected SystemLogger()
    {
        
    }
    
    
    private static File getLogFile()
    {
    	File file = null;
    	
    	if(isClient)
    	{
    		file = new File(CLIENT_LOG);
    	}
    	else
    	{    		
        	// A path set through setIMLogFile bypasses numbering and the size limit.
        	if(IM_LOG == null)
	        {	            	        	
	        	// roll over to the next numbered log once the current one is full
	        	while(true)
	        	{
	        		file = new File(ServerConstant.LOG_DIR+File.separator+index+".log");
	        		
	        		// Example: if 0.log holds 5 MB and 1.log holds 2 MB, the loop stops with index
	        		// 1 and returns 1.log; a file that does not exist also ends the loop.
	        		if(!file.exists() || file.length()<SIZE_LIMIT)
	        		{
	        			break;
	        		}
	        		
	        		index++;
	        	}
	        }
	        else
	        {
	        	file = new File(IM_LOG);
	        }
    	}
    	
    	try
    	{
    		if(!file.exists())
        	{
        		file.getParentFile().mkdirs();
        		file.createNewFile();
        	}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// A null result makes every caller write to standard error instead.
			return null;
		}
    	
    	return file;   
    }

    
    public static synchronized void println(String message)
    {
    	File logFile = getLogFile();
    	
    	if(logFile != null)
    	{
    		try
            {
                // Only this printer adds no timestamp or level, just the newline.
                message += "\n";
                DataIOHandler.append(logFile, message.getBytes());
                return;            
            }
            catch (Exception e)
            {
                
            }
    	}
    	
    	// Reached when getLogFile returned null or the append threw; the exception itself is
    	// discarded.
    	System.err.println(message);
    }


    public static synchronized void printInfo(String className, String message)
    {
        Timestamp ts = new Timestamp(System.currentTimeMillis());

        // Produces a line such as "[2020-01-01 10:00:00.0]<INFO>[Server]: started".
        String log = "[" + ts.toString() + "]<INFO>[" + className + "]: " + message + "\n";
        File logFile = getLogFile();
        
        if(logFile != null)
    	{
    		try
            {
                DataIOHandler.append(logFile, log.getBytes());
                return;            
            }
            catch (Exception e)
            {
                
            }
    	}
        
        System.err.println(log);
    }


    public static synchronized void printWarning(String className, String message)
    {
        Timestamp ts = new Timestamp(System.currentTimeMillis());

        String log = "[" + ts.toString() + "]<WARNING>[" + className + "]: " + message + "\n";
        File logFile = getLogFile();
        
        if(logFile != null)
    	{
    		try
            {
                DataIOHandler.append(logFile, log.getBytes());
                return;            
            }
            catch (Exception e)
            {
                
            }
    	}
        
        
        System.err.println(log);
    }


    public static synchronized void printError(String className, String ex)
    {
        Timestamp ts = new Timestamp(System.currentTimeMillis());

        String log = "[" + ts.toString() + "]<ERROR>[" + className + "]: " + ex + "\n";
        File logFile = getLogFile();
        
        if(logFile != null)
    	{
    		try
            {
                DataIOHandler.append(logFile, log.getBytes());
                return;            
            }
            catch (Exception e)
            {
                
            }
    	}
        
        System.err.println(log);
    }
    

    public static synchronized void printException(Exception e)
    {
        Timestamp ts = new Timestamp(System.currentTimeMillis());

        // e.getClass() prints through Class.toString, so the tag reads like "class
        // java.io.IOException".
        String log = "[" + ts.toString() + "]<FATAL>[" + e.getClass() + "]: " + e.getMessage() + "\n";
        File logFile = getLogFile();
        
        if(logFile != null)
    	{
    		try
            {
                DataIOHandler.append(logFile, log.getBytes());
                StackTraceElement []element = e.getStackTrace();
                StringBuffer sb = new StringBuffer(128);
                
                if(element != null)
                {
                    for(int i=0;i<element.length;i++)
                    {
                        // Frames are numbered downwards: with three frames the top one is "[Debug
                        // 3]" and the last "[Debug 1]".
                        sb = sb.append("[Debug "+(element.length-i)+"]: "+element[i].toString()+"\n");
                    }
                    
                    DataIOHandler.append(logFile, sb.toString().getBytes());
                }
                
                return;            
            }
            catch (Exception ex)
            {
                
            }
    	}
        
        System.err.println(log);

        if(e!=null)
	     {
	         e.printStackTrace();
	     }	    
    }
    
    
    /**
     * Not synchronized; the new path is used from the next getLogFile call, and null returns to
     * numbered logs.
     */
    public static void setIMLogFile(String file)
    {
    	IM_LOG = file;    	
    }
    
    
    public static void setMode(boolean isClient)
    {
    	SystemLogger.isClient = isClient;
    	
    	if(isClient)
    	{    		
    		// Client mode deletes the previous client log, so the file holds only the current run.
    		File file = new File(CLIENT_LOG);
    		
    		if(file.exists())
    		{
    			file.delete();
    		}
    	}
    	else
    	{
    		File source = new File(ServerConstant.LOG_DIR);
    		String[] content = source.list();
    		
    		// list() returns null when the directory is missing, so both a missing and an empty
    		// directory skip archiving.
    		if(content != null && content.length > 0)
    		{    			
    			try
    			{
    				File tempDir = new File(ServerConstant.ARCHIVE_DIR);
    				
    				if(!tempDir.exists())
    				{
    					tempDir.mkdirs();
    				}
    				
    				// archive the old server logs, then clear the log directory
    				File tmpFile = File.createTempFile("log", ".tar.bz2", tempDir);
    				// The temp file only reserves a unique name in the archive directory; it is
    				// deleted so tar can create the archive at that path.
    				String absPath = tmpFile.getAbsolutePath();
    				tmpFile.delete();
    				
    				// The directory is removed only when tar exits with status 0; any exception
    				// leaves the logs in place and is swallowed.
    				if(Runtime.getRuntime().exec("tar -jcf "+absPath+" "+ServerConstant.LOG_DIR).waitFor() == 0)
    				{
    					FileOperation.removeEntireDirectory(source);
    				}
    			}
    			catch (Exception e)
    			{

				}
    		}
    	}
    }
}
