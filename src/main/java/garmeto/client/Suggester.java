/*
 * Suggests upcoming events by searching a remote event service with one interest keyword at a
 * time, taken from the user's stored profile, and adds each new result to a suggestion panel with
 * optional sound and popup alerts. The constructor starts a low-priority thread that restores
 * alert settings and reads the profile for location and keywords, and only then creates a
 * repeating Swing timer whose ticks reach actionPerformed. On the dispatch thread a tick is passed
 * to the panel; from any other thread the method pages through results and moves to another
 * keyword when results run out or a keyword is banned. The timer and alert settings are static, so
 * they are shared by all instances.
 */
package garmeto.client;

import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaProfile;
import garmeto.arch.metadata.MetaSuggestion;
import garmeto.arch.param.EventSummary;
import garmeto.client.player.AudioPlayer;
import garmeto.client.widget.HAlertPopupWindow;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.HAlertsPreferencePanel;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HSoundsPreferencePanel;
import garmeto.client.widget.panel.HSuggestionPanel;
import garmeto.util.KeywordExtractor;
import garmeto.util.SystemLogger;
import garmeto.web.Eventful;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * 
 * <p>Description: Filter remote suggestions based on a keyword index as 
 * an internal user interest profile.</p>
 *
 */

public class Suggester implements ActionListener
{
  /**
   * Created only when a profile file exists; while it is null, setAlertPeriod and stop do nothing.
   */
  private static Timer timer;
  private Eventful ev;
  private EventSummary es;
  private static String audioAlert;
  private static boolean isMute;
  private static boolean isPopupAlert;
  /**
   * Position in es.event of the next event to examine; reset to 0 on each keyword switch or page
   * turn.
   */
  private int current;
  private String location;
  private String keywords;
  private String[] kw;  //list of interest keywords
  /**
   * Position in kw of the keyword in use; setKeywords and switchKeywords only move it forward.
   */
  private int index;
  private final String date="Future";  //search date for upcoming events
  private final String SEP="+";
  private final String DEFAULT_KEYWORD="music+movie+dating+love";
  private final String msg1="<html><center>You have received an event.<br><b>";
  private final String msg2="</b></center></html>";
  private HSuggestionPanel hsp;
  /**
   * Static, so the profile hint dialog is shown at most once per run, across instances.
   */
  private static boolean isDone;
  
  
  public Suggester()
  {
    ev=new Eventful();
    // Loading runs in the background, so the constructor returns at once and location, keywords
    // and timer stay unset until the thread finishes.
    Thread thread=new Thread(new SettingThread(this));
    thread.setPriority(Thread.MIN_PRIORITY);
    thread.start();
  }
  
  
  public void actionPerformed(ActionEvent e)
  {
    if(SwingUtilities.isEventDispatchThread()) //fired by the timer: the panel searches on its own thread
    {
      hsp.actionPerformed(e);
      return;
    }
    Thread.yield();
    if(es==null)
    {
      // A null summary means nothing is held for the current keyword, so a fresh search starts.
      es=ev.search(location,keywords,date,null,null,-1,null);
    }
    else if(current>=es.realTotal) //page turning for this particular keyword
    {
      // The next page number is sent as text, e.g. pageNumber 2 gives "3".
      es=ev.search(location,keywords,date,null,""+(es.pageNumber+1),-1,null); //essentially a next page lookup
      current=0;
    }
    //switches keywords if previous returns no results
    if(es==null||es.event==null||es.realTotal<=0||current>=es.realTotal||es.total==(es.pageNumber-1)*es.pageSize+es.event.length)
    {
      // The last test compares total with the events seen up to this page: pageSize 10, pageNumber
      // 3 and 5 events give (3-1)*10+5=25, so a total of 25 also switches keywords.
      switchKeywords();
      return;
    }
    
    // When only null slots remain, the method returns; with current at realTotal, the next call
    // asks for the next page.
    if(!findValidEvent()) return;
    while(!es.event[current].isNew()) //search for a new event, but not clear the old event(s) in the list
    {
      //update old stale status to meta data files
      if(es.event[current].isUpdated())
      {
        try
        {
          // Events flagged as updated get MetaSuggestion.STATUS[1] written back; a failed save is
          // only logged and the scan goes on.
          es.event[current].updateStatus(MetaSuggestion.STATUS[1]);
        }
        catch(Exception ex)
        {
          SystemLogger.printError(HSuggestionPanel.class.getName(),"Unable to save suggested event status, file="+es.event[current].getFile());
        }
      }
      current++;
      if(!findValidEvent()) return;
    }
    //if this is a banned keyword
    if(es.event[current].isBanned())
    {
      switchKeywords();
      return;
    }
    
    // Panel and alert work runs on the dispatch thread, and current is advanced there once the
    // event has been shown.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        if(hsp!=null)
        {
          //add new suggestion into the list model
          hsp.addSuggestion(es.event[current]);
        }
        //play audio alert
        if(!isMute) AudioPlayer.play(null,audioAlert);
        if(isPopupAlert)
        {
          String content=msg1+es.event[current].getTitle()+msg2;
          new HAlertPopupWindow(3,HLoginPanel.getUID(),HAlertPopupWindow.ALERT_STATUS[5],500,content);
        }
        GarmetoClient.setStatusHint(4);
        current++;
      }
    });
  }
  
  
  private boolean findValidEvent()
  {
    // Skips null slots; the result is true only if a slot below realTotal is left.
    while(current<es.realTotal&&es.event[current]==null)
    {
      current++;
    }
    return current<es.realTotal;
  }
  
  
  public HSuggestionPanel getSuggestionPanel()
  {
    return hsp;
  }
  
  
  private void switchKeywords()
  { 
    index++;
    
    if(index>=0&&index<kw.length)
    {
      // With a null profile, setKeywords does not extract keywords again; it only skips short and
      // banned ones from the new index.
      setKeywords(null);
      es=null;
      current=0;
    }//all keywords used; fall back to the default keywords
    else
    {
      if(!isDone)
      {
        HOptionDialog.showMessageDialog("Garmeto - Suggestion Hint","<html>"+
        "Garmeto is no longer able to make appropriate suggestions to you.<br>"+
        "Please update and add more accurate details to your profile so<br>"+
        "that Garmeto can more accurately deliver suggestions that might<br>"+
        "interest you or improve your social life.</html>");
        isDone=true;
      }
      // Since index keeps growing, every later switch lands here and searches with the default
      // keywords again.
      keywords=DEFAULT_KEYWORD;
      es=null;
      current=0;
    }
  }
  
  
  private void setKeywords(MetaProfile profile)
  {
    // Keywords are extracted only while kw is empty, so later calls keep the same list.
    if(profile!=null&&(kw==null||kw.length<=0)) kw=(new KeywordExtractor(profile)).getKeywords();
    //skip short keywords of at most 2 characters
    while(kw!=null&&index<kw.length&&kw[index].length()<=2) index++;
    
    // File names in the banned theme directory are compared with the current keyword; on a match
    // index moves on and i is set to -1, so the scan restarts from the first name for the new
    // keyword.
    String[] bannedNames=(new File(FileConstant.BANNED_THEME_DIR)).list();
    if(bannedNames!=null&&bannedNames.length>0)
    {
      for(int i=0;i<bannedNames.length&&kw!=null&&index<kw.length;i++)
      {
        if(kw[index].compareTo(bannedNames[i])==0) //search for next available keyword
        {
          index++;
          i=-1;
        }
      }
    }
    
    //use individual keyword
    if(kw!=null&&index<kw.length)
    {
      keywords=kw[index];
    }
    else
    {
      keywords=DEFAULT_KEYWORD;
    }
  }
  
  
  /**
   * Builds a search location from the profile, e.g. country "Canada" and "Toronto/Ontario" give
   * "Toronto+Ontario+Canada"; a country of "Unknown" is replaced by the city part alone.
   */
  private void setLocation(MetaProfile profile)
  {
    location=profile.getCountry();
    String cityState=profile.getCityState();
    String val;
    if("My City/My State".compareTo(cityState)==0)
    {
      val=null;
    }
    else if("Unknown".compareTo(cityState)!=0)
    {
      int index=cityState.indexOf("/");
      if(index>0)
      {
        if(index<cityState.length()) cityState=cityState.replaceFirst("/",SEP);
        else cityState=cityState.replaceFirst("/","");
      }
      val=cityState.trim();
      if(SEP.compareTo(val)==0) val=null;
    }
    else val=null;
    
    if("Unknown".compareTo(location)==0) location=val;
    else if(val!=null&&val.length()>1)
    {
      location=val+SEP+location;
    }
  }
  
  
  public void setSuggestionPanel(HSuggestionPanel hsp)
  {
    this.hsp=hsp;
  }
  
  
  public static void setPopupAlert(boolean isPopupAlert)
  {
    Suggester.isPopupAlert=isPopupAlert;
  }
  
  
  public static void setAlertPeriod(int period)
  {
    if(timer==null) return;
    timer.stop();
    timer.setDelay(period);
    timer.restart();
  }
  
  
  public static void stop()
  {
    if(timer!=null) timer.stop();
  }
  
  
  private class SettingThread implements Runnable
  {
    private ActionListener al;

    protected SettingThread(ActionListener al)
    {
      this.al=al;
    }
    
    
    public void run()
    {
      isPopupAlert=HAlertsPreferencePanel.restoreAlertState(HAlertsPreferencePanel.SUGGESTION_ALERT_FILE);
      Object[] states=HSoundsPreferencePanel.restoreAudioState(2,FileConstant.AUDIO_DIR+File.separator+"items.state");
      audioAlert=(String)states[0];
      isMute=((Boolean)states[1]).booleanValue();
      
      MetaProfile profile;
      File f=new File(FileConstant.STATE_DIR+File.separator+"myprofile.xml");
      if(f.exists()&&f.length()>0)
      {
        profile=new MetaProfile(f);
        setLocation(profile);
        setKeywords(profile);
        // The stored period is in minutes and is converted to milliseconds, e.g. 5 gives 300000.
        int delay=HAlertsPreferencePanel.restorePeriodState(HAlertsPreferencePanel.SUGGESTION_PERIOD_FILE)*60000;
        timer=new Timer(delay,al);
        // The first tick comes 300000 ms (five minutes) after start, whatever the period.
        timer.setInitialDelay(300000);
        timer.setRepeats(true);
        timer.start();
      }
    }
  }
}
