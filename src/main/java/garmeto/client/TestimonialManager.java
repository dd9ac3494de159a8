/*
 * Sends testimonial requests to the default server: declining a response by user id and reference,
 * and uploading a testimonial file. Each builds an instruction, puts it in a ByteVector and sends
 * it through ClientAdapter.
 */
package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaTestimonial;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.util.ByteVector;
import garmeto.util.CacheOperation;
import garmeto.util.xml.DOMTag;

import java.io.File;
import java.sql.Timestamp;

/**
 * 
 * <p>Description: This class will manipulate the user testimonial entry.</p>
 *
 */

public class TestimonialManager
{
  
  public static boolean declineResponse(String uid,String reference)
  {
    //create request DOM object
    DOMTag dom=new DOMTag("http://www.suggestapp.example","declineResponse","garmeto.server.instruction.Testimonial",false,2,true);
    // uid and reference must be non-null, because getClass is called on each to record its type
    // name in the tag.
    dom.appendTag("uid",uid.getClass().getName(),uid);
    dom.appendTag("reference",reference.getClass().getName(),reference);
    
    ByteVector data=new ByteVector(1);
    data.setInstruction(dom.toString().getBytes());
    
    return ClientAdapter.booleanRequest(data,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT);
  }
  
  
  public static boolean uploadTestimonial(File f,String uid) //assume f is an existing file
  {
    MetaTestimonial tt=new MetaTestimonial();
    tt.addUploadInstruction();
    // The hint carries the file's last-modified time in Timestamp text form (yyyy-mm-dd
    // hh:mm:ss.f).
    tt.addHint(f, new Timestamp(f.lastModified()).toString(), uid);
    
    ByteVector data=new ByteVector(2);
    CacheOperation co=new CacheOperation();
    // The file contents are cached into data first, and the instruction is attached only if that
    // caching succeeds.
    if(co.cacheFile(f.getAbsolutePath(),data))
    {
      data.setInstruction(tt.getBytes());
    
      String status=ClientAdapter.instructionRequest(data,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT);
      if(status!=null&&status.length()>0)
      {
        // Success means the reply contains "Upload:". A null or empty reply returns false, and a
        // caching failure also returns false after showing an error dialog.
        return status.indexOf("Upload:")>=0;
      }
    }
    else HOptionDialog.showMessageDialog("Garmeto - Testimonial Upload Error","<html>Unable to upload testimonial <b>"+f.getAbsolutePath()+"</b> to the remote server."+"</html>");
    
    return false;
  }
}
