/*
 * Testimonial metadata that either reads date, gender and description from an XML file or builds
 * an outgoing XML document. The file constructor parses the file once through init and fills in
 * defaults for missing values. The no-argument constructor creates the root Testimonial tag. The
 * setters, addUploadInstruction and addHint then append child tags to that xml document.
 */
package garmeto.arch.metadata;

import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;

public class MetaTestimonial extends MetaData
{
    private File file;

    private String date, description, gender;

    private static final String INSTRUCTION_CLASS = "garmeto.server.instruction.Testimonial";

    public MetaTestimonial()
    {
        xml = new DOMTag("http://www.appvendor.example", "Testimonial");
    }

    public MetaTestimonial(File file)
    {
        this.file = file;

        init();
    }

    /**
     * A missing or empty element falls back to a default: "Unknown" for date and description,
     * "Female" for gender.
     */
    private void init()
    {
        Document doc = DOMTag.parse(file);

        date = TagExtractor.extractNodeValue(doc.getElementsByTagName("date"));

        if(date == null || date.length() <= 0)
        {
            date = "Unknown";
        }

        gender = TagExtractor.extractNodeValue(doc.getElementsByTagName("gender"));

        if(gender == null || gender.length() <= 0)
        {
            gender = "Female";
        }

        description = TagExtractor.extractNodeValue(doc.getElementsByTagName("description"));

        if(description == null || description.length() <= 0)
        {
            description = "Unknown";
        }
    }

    public void addUploadInstruction()
    {
        xml.appendDocument(new DOMTag("http://www.appvendor.example", "upload", INSTRUCTION_CLASS, false, 0, true));
    }

    public void addHint(File photo, String type, String hint)
    {
        // The size is sent as a decimal string of the byte count, so a 2048-byte photo gives
        // "2048".
        MetaFile meta = new MetaFile(photo.getName(), type, hint, photo.length() +"");
        DOMTag tag = new DOMTag("http://www.appvendor.example", "addHint", INSTRUCTION_CLASS, false, 1, true);

        // The file metadata is nested inside the addHint tag, and the whole tag is then appended
        // to the root document.
        tag.appendDocument(meta.getXML());

        xml.appendDocument(tag);
    }

    public String getDate()
    {
        return date;
    }

    public String getDescription()
    {
        return description;
    }

    public String getGender()
    {
        return gender;
    }

    public void setDate(String date)
    {
        this.date = date;
        // The value is also passed to xml.appendTag, typed by its runtime class name
        // (java.lang.String); a null argument throws NullPointerException at getClass, after the
        // field has already been set.
        xml.appendTag("date", date.getClass().getName(), date, false);
    }

    public void setDescription(String descr)
    {
        this.description = descr;
        xml.appendTag("description", descr.getClass().getName(), descr, false);
    }

    public void setGender(String gender)
    {
        this.gender = gender;
        xml.appendTag("gender", gender.getClass().getName(), gender, false);
    }
}
