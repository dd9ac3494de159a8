package garmeto.arch.metadata;

import garmeto.util.DataIOHandler;
import garmeto.util.xml.DOMTag;

import java.io.File;

/**
 * class MetaData handles xml data notation for Meta...
 *
 * any meta types such as MetaDir, MetaFile, MetaUser will be MetaData
 *
 * @see DOMTag
 */

public abstract class MetaData {
    public static final String DEFAULT_XML_URL="http://www.vendor.example";

    protected DOMTag xml;

    /**constructor*/
    public MetaData() {
    }

    /**
     * append meta info to this meta data
     *
     * @param root root tag which has children to be integrated into this meta data
     */
    public void append(DOMTag root) {
	if (xml!=null) {
	    xml.appendDocument(root);
	}
	else {
	    xml=root;
	}
    }

    /**
     * get byte information of this meta data
     *
     * @return null if nothing has been set into this meta data<br>
     * xml data converted to array of bytes otherwise
     */
    public byte[] getBytes() {
	if (xml!=null) {
	    return xml.toString().getBytes();
	}
	else {
	    return null;
	}
    }
    
    /**
     * get the xml tag of this meta data
     *
     * @return null if nothing has been set into this meta data<br>
     * the xml tag otherwise
     */
    public DOMTag getXML() {
	return xml;
    }

    /**
     * save this meta data to a xml file
     *
     * @param f output file
     */
    public void save(File f) throws Exception {
	if (!f.exists()) {
	  f.getParentFile().mkdirs();
	  f.createNewFile();
	}
	if (f.isFile()) {
	    DataIOHandler.write(f, xml.toString().getBytes());
	}
	else {
	    throw new IllegalArgumentException(
	    "Unable to save meta data because "+f.getAbsolutePath()+" is not a file.");
	}
    }

    /**
     * return xml data in a string format
     *
     * @return null if nothing has been set into this meta data<br>
     * xml data in a string format
     */
    public String toString() {
	if (xml!=null) {
	    return xml.toString();
	}
	else {
	    return null;
	}
    }
}
