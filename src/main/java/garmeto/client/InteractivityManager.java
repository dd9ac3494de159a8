/*
 * Keeps one file per user id under HISTORY, holding "index:millis", and maps the index to one of
 * five level names. Creation seeds index 2, and each update moves the index one step toward 0 and
 * stamps the current time. Reading lets the days since the last interaction raise the stored
 * index.
 */
package garmeto.client;

import garmeto.arch.core.FileConstant;
import garmeto.client.widget.panel.MyContactsPanel;
import garmeto.util.DataIOHandler;
import garmeto.util.SystemLogger;

import java.io.File;

public class InteractivityManager 
{
    public static final String HISTORY=FileConstant.STATE_DIR+File.separator+"history"+File.separator+
                                        "interactivity"+File.separator;
    /**
     * Index 0 is the best level. Returned names come from this array by index.
     */
    private static final String []level={"Super","Good","Average","Weak","Alien"};
    public static void createInteractivityLevel(String uid)
    {
        try
        {
            File aFile=new File(HISTORY+uid);
            if(aFile.exists())
                return;
            aFile.getParentFile().mkdirs();
            aFile.createNewFile();
            DataIOHandler.write(aFile,("2:"+System.currentTimeMillis()).getBytes());
        }catch(Exception e){SystemLogger.printException(e);}
    }
    public static String getInteractivityLevel(String uid)
    {
        long current=System.currentTimeMillis(),last=System.currentTimeMillis();
        File oFile=new File(HISTORY+uid);
        int sig=2;
        if(oFile.exists())
            try{
                String []sData=DataIOHandler.read(oFile).split(":");
                if(sData!=null && sData.length>0)
                {
                    sig=Integer.parseInt(sData[0]);
                    last=new Long(sData[1]);
                }
            }catch(Exception e)
            {
                // A corrupt file is rewritten with whatever was parsed before the failure,
                // otherwise index 2 and the current time.
                try{DataIOHandler.write(oFile, (sig+":"+last).getBytes());}catch(Exception e1){SystemLogger.printException(e1);}
            }
        int llevel=0;
        // Counts whole days since the last interaction; for example, 12 days falls in the "< 17"
        // band, giving 2.
        long duration=((current-last)/(1000*60*60*24));
        if(duration<3)
            llevel=0;
        else if(duration<10)
            llevel=1;
        else if(duration<17)
            llevel=2;
        else if(duration<31)
            llevel=3;
        else
            llevel=4;
        // The worse of the stored index and the elapsed level wins. For example, stored 1 after 12
        // days gives 2, which is written back with the old timestamp so the decay persists.
        if(sig>llevel)
            return level[sig];
        try{DataIOHandler.write(oFile, (llevel+":"+last).getBytes());}catch(Exception ex){}
        return level[llevel];
    }
    public static void updateInteractivityLevel(String uid)
    {
        try
        {
            File aFile=new File(HISTORY+uid);
            int signal=0;
            if(aFile.exists())
            {
                String sData=DataIOHandler.read(aFile);
                // Each interaction improves the level by one step, stopping at 0.
                signal=Integer.parseInt(sData.split(":")[0]);
                if(signal>0)
                    --signal;
            }
            else
            {
                aFile.getParentFile().mkdirs();
                aFile.createNewFile();
            }
            DataIOHandler.write(aFile, (signal+":"+System.currentTimeMillis()).getBytes());
            MyContactsPanel.updateContactInteractivity(uid);
        }catch(Exception e){SystemLogger.printException(e);}
    }
}
