package garmeto.arch.metadata;

import garmeto.client.widget.HIconSelector;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 *
 * Class MetaContact handles xml data notation for a contact
 *
 * @see DOMTag
 */
public class MetaContact extends MetaData {
    private String onlineStatus;
    private String uid;
    private String group;
    private File file;	//a file object with information to build contact xml
    private String dgrp;

    /**constructor*/
    public MetaContact() {
	// Fields stay null here; init only runs with a file.
	xml=new DOMTag("http://www.vendor.example", "Contact");
    }

    /**
     * constructor which takes a file whose content will be used to build xml
     */
    public MetaContact(File file) {
	this.file=file;
	init();
    }

    /**
     * constructor which takes a file whose content will be used to build xml
     *
     * @param group which will be used as default group when no group info can
     *	be found in the content
     */
    public MetaContact(File file, String group) {
	this.file=file;
	this.dgrp=group;
	init();
    }

    /**initialization*/
    private void init() {
	xml=new DOMTag("http://www.vendor.example", "Contact");
	String defaultGroup="General";
	if (dgrp!=null&&dgrp.length()>0) {
	    defaultGroup=dgrp;
	}

	Document doc=DOMTag.parse(file);
	if (doc!=null) {
	    NodeList nodes=doc.getElementsByTagName("group");
	    if (nodes!=null&&nodes.getLength()>0) {
		group=TagExtractor.extractNodeValue(nodes);
	    }
	}

	// A missing, unparsable or empty group falls back to the caller's group, or "General".
	if (group==null||group.length()<=0) {
	    group=defaultGroup;
	}

	// The contact id is the whole file name, extension included; a null file throws here.
	uid=file.getName();

	// Defaults to the last entry of HIconSelector.ONLINE_STATE; an empty array would throw here.
	onlineStatus=HIconSelector.ONLINE_STATE[HIconSelector.ONLINE_STATE.length-1];
    }

    /**
     * return a group name this contact belongs to
     */
    public String getGroup() {
	return group;
    }

    /**set group info*/
    public void setGroup(String group) {
	this.group=group;
	// A null group throws here, after the field has already been set.
	xml.appendTag("group", group.getClass().getName(), group,false);
    }

    /**return the online status*/
    public String getOnlineStatus() {
	return onlineStatus;
    }

    /**set the status for this contact*/
    public void setOnlineStatus(String status) {
	this.onlineStatus=status;
    }

    /**getter for user name*/
    public String getUID() {
	return uid;
    }

    /**setter for username*/
    public void setUID(String uid) {
	this.uid=uid;
    }
}
