/*
 * Shows one suggested event in a modal dialog and then records the user's choices for it. Before
 * the dialog opens, a low-priority background thread fetches the event's image into the suggestion
 * theme folder and enlarges the dialog once the image arrives. After the dialog closes, banning
 * creates an empty marker file named after the event's keywords. Otherwise another background
 * thread deletes a matching marker. The result is the event's updated status.
 */
package garmeto.client;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaEvent;
import garmeto.arch.metadata.MetaSuggestion;
import garmeto.client.widget.dialog.HEventDialog;
import garmeto.util.SystemLogger;
import garmeto.web.DownloadManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * 
 * <p>Description: This class will manipulate the suggestion view in GUI.</p>
 * 
 *
 */

public class SuggestionViewer
{
  public static final int WIDTH=355;
  public static final int HEIGHT=280;
  

  public SuggestionViewer()
  {
  }
  
  
  public MetaSuggestion viewEvent(MetaEvent event)
  {
    HEventDialog hed=new HEventDialog(event);
    // Without an image the height is HEIGHT+111. setImage later uses HEIGHT plus the icon height
    // plus 15, so a 100 px image gives 395.
    hed.setSize(WIDTH,HEIGHT+111);
    hed.setMinimumSize(WIDTH,HEIGHT+111);
    String image=event.getImage();
    if(image!=null&&image.length()>0)
    {
      Thread thread=new Thread(new DownloadThread(image,hed));
      thread.setPriority(Thread.MIN_PRIORITY);
      thread.start();
    }
    hed.setLocationRelativeToParent();
    String status=event.getStatus();
    // An event already holding the saved status starts with the saved flag set, so the same status
    // is written back unless the user clears it.
    if(MetaSuggestion.STATUS[4].compareTo(status)==0) hed.setSaved(true);
    hed.setModal(true);
    // The ban and save checks below rely on setVisible returning only after the modal dialog has
    // closed.
    hed.setVisible(true);
    
    try
    {
      if(hed.isBanned()) //banned
      {
        // The marker's name is the keywords string itself, and the file's existence is the ban; an
        // existing marker is left untouched.
        File f=new File(FileConstant.BANNED_THEME_DIR+File.separator+event.getKeywords());
        if(!f.exists())
        {
          f.getParentFile().mkdirs();
          f.createNewFile();
        }
      }
      else //de-banned; search against the banned list sequentially and delete the matched keywords
      {
        // This runs on every close without a ban, even for events that were never banned, in which
        // case the scan finds nothing.
        Thread t=new Thread(new BannedThread(event.getKeywords()));
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
      }
    
      if(hed.isSaved()) return event.updateStatus(MetaSuggestion.STATUS[4]);
      return event.updateStatus(MetaSuggestion.STATUS[2]);
    }
    catch(Exception ex)
    {
      // Any exception, such as an IOException from creating the marker, is logged and yields null,
      // so callers must handle a null status.
      SystemLogger.printError(SuggestionViewer.class.getName(),"Unable to save suggested event status, file="+event.getFile());
      return null;
    }
  }
  
  
  /**
   * Deletes at most one marker, the first whose name exactly equals kw. It does nothing when the
   * folder is missing or empty, or when kw is null or empty.
   */
  private class BannedThread implements Runnable
  {
    private String kw;
    
    
    protected BannedThread(String kw)
    {
      this.kw=kw;
    }
    
    
    public void run()
    {
      File[] files=(new File(FileConstant.BANNED_THEME_DIR)).listFiles();
      if(files!=null&&files.length>0&&kw!=null&&kw.length()>0)
      {
        for(int i=0;i<files.length;i++)
        {
          if(kw.compareTo(files[i].getName())==0)
          {
            files[i].delete();
            return;
          }
        }
      }
    }
  }
  
  
  private class DownloadThread implements Runnable
  {
    private String url;
    HEventDialog dialog;
    
    
    protected DownloadThread(String url,HEventDialog dialog)
    {
      this.url=url;
      this.dialog=dialog;
    }
    
    
    public void run()
    {
      URL addr=null;
      try
      {
        addr=new URL(url);
      }
      catch(MalformedURLException ex)
      {
        SystemLogger.printException(ex);
        return;
      }
      // The local cache path is the URL's file part, its path plus any query, placed under
      // SUGGEST_THEME_DIR.
      String str=addr.getFile();
      //if slash appended as first character at the front, remove it
      if(str.startsWith(File.separator)) str=str.substring(1);
      File f=new File(FileConstant.SUGGEST_THEME_DIR+str);
      // An existing regular file is reused, so each image is downloaded only once.
      if(!f.isDirectory()&&f.exists())
      {
        setImage(f);
        return;
      }
      
      DownloadManager dm=new DownloadManager(FileConstant.SUGGEST_THEME_DIR);
      // On success the image is read from f; on failure the manager's cleanup is called and the
      // dialog keeps its default size.
      if(dm.download(url)) setImage(f);
      else dm.cleanup();
    }
    
    
    private void setImage(File f)
    {
      // A null icon leaves the dialog's size and content unchanged.
      ImageIcon icon=ResourceLocater.getImageIcon(f.getAbsolutePath());
      if(icon!=null)
      {
        dialog.setSize(WIDTH,HEIGHT+icon.getIconHeight()+15);
        dialog.setMinimumSize(WIDTH,HEIGHT+icon.getIconHeight()+15);
        dialog.setImage(icon);
      }
    }
  }
}
