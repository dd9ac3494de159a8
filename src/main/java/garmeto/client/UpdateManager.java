/*
 * Checks for and installs software upgrades from the default server. hasUpgrade sends the client's
 * fixed version and returns the server's boolean answer. installUpgrade calls getUpgrade to fetch
 * and unpack the package under HOME_DIR. On success it writes a marker file, logs out the panel
 * registered through setLoginPanel, and exits the JVM. setLoginPanel must be called beforehand for
 * that logout to happen.
 */
package garmeto.client;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.ByteVector;
import garmeto.util.FileOperation;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;

/**
 * 
 * <p>Description: Retrieve software upgrades</p>
 *
 */

public class UpdateManager
{
  /**
   * Stays null until setLoginPanel is called; installUpgrade skips the logout while it is null.
   */
  private static HLoginPanel ll;


  protected UpdateManager()
  {
    super();
  }

  
  public static boolean hasUpgrade()
  {
    //create request DOM object
    DOMTag dom=new DOMTag("http://www.suggestapp.example","hasUpgrade","garmeto.server.instruction.Update",false,1,true);
    String version="1.3.7-RC";
    dom.appendTag("version",version.getClass().getName(),version);
    
    ByteVector data=new ByteVector(1);
    data.setInstruction(dom.toString().getBytes());
    
    return ClientAdapter.booleanRequest(data,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT);
  }
  

  /**
   * Sends the OS name and reads a raw reply. It returns the unpacked garmeto.jar only when the
   * reply's instruction mentions "<MetaFile" and the jar's length equals the announced size;
   * otherwise it returns null.
   */
  private final static File getUpgrade(String temp)
  {
    //create request DOM object
    String os=System.getProperty("os.name");
    DOMTag dom=new DOMTag("http://www.suggestapp.example","getUpgade","garmeto.server.instruction.Update",false,1,true);
    dom.appendTag("os",os.getClass().getName(),os);
    
    ByteVector data=new ByteVector(1);
    data.setInstruction(dom.toString().getBytes());
    
    ClientAdapter ca=new ClientAdapter(true);
    CacheData cd=null;
    if(ca.init(ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT))
    {
      if(ca.send(data))
      {
        cd=ca.recieveRaw();
      }
    }
    
    if(cd!=null&&cd.getSize()>0)
    {
      // The connection is closed here only when a non-empty reply arrived.
      ca.close();
      String str=cd.getInstruction();
      if(str==null||str.length()<=0||str.indexOf("<MetaFile")<0)
      {
        cd.cleanup();
        return null;
      }
      
      //extract file size
      Document dm=DOMTag.parse(str);
      // A size value that is not a decimal long throws NumberFormatException, which nothing in
      // this class catches.
      long fsize=(new Long(TagExtractor.extractTagValue(dm,"size"))).longValue();
      
      // If temp already exists, the package is unpacked into temp+"~" instead; for example, an
      // existing HOME_DIR+"upgrade" sends it to HOME_DIR+"upgrade~".
      File f=new File(temp);
      if(!f.exists()) f.mkdirs();
      else
      {
        f=new File(temp+"~");
        f.mkdirs();
      }
      RemoteDataManager.convertToFile(cd,f.getAbsolutePath());
      cd.cleanup();
      File test=new File(f.getAbsolutePath()+File.separator+"garmeto.jar");   //the extracted file length must match the announced size, otherwise discard it
      // An announced size of 1048576 matches only a jar of exactly 1048576 bytes; any other length
      // returns null.
      if(fsize==test.length()) return test; 
      cd.cleanup();
    }
    
    return null;
  }

  
  public final static void installUpgrade()
  {
    String temp=FileConstant.HOME_DIR+"upgrade";
    File tf=getUpgrade(temp);
    
    if(tf!=null&&tf.exists()&&tf.length()>0)
    {
      //put a upgrade.version file in temp directory
      File f=new File(temp+File.separator+"upgrade.version");
      if(!f.exists())
      {
        try
        {
          f.getParentFile().mkdirs();
          f.createNewFile();  //create both file and parent directory
        }
        catch(Exception ignored){ }
      }
      HOptionDialog.showMessageDialog("Garmeto - Upgrade Notice","<html>New<b> software update(s) </b>have been installed.<br><br><center><b>Garmeto will self exit and restart now!</b></center></html>");
      if(ll!=null) ll.logout();
      // The process ends with status -9 right after the logout, so nothing after installUpgrade
      // runs on this path.
      System.exit(-9); //jvm exit code
    }
    else
    {
      HOptionDialog.showMessageDialog("Garmeto - Upgrade Error","<html>Unable to install new <b>software update(s)</b>.</html>");
      // On failure only the temp~ directory is removed; temp is left as it is.
      File f=new File(temp+"~");
      if(f.exists()) FileOperation.removeEntireDirectory(f);
    }
  }
  
  
  public static void setLoginPanel(HLoginPanel ll)
  {
    UpdateManager.ll=ll;
  }
}
