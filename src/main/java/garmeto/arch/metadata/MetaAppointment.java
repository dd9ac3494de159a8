/*
 * Builds an XML document of appointment instructions under one Appointment root, which the
 * constructor creates. Each add method makes one instruction tag that names the same instruction
 * class. It fills that tag with the values it needs as child tags and appends it to the root, so
 * instructions accumulate in call order. The inherited MetaData methods then turn the whole tree
 * into a string, bytes or a saved file.
 */
package garmeto.arch.metadata;

import garmeto.util.xml.DOMTag;

import java.io.File;

/**
 * Class MetaAppointment is designed to create appointment related instructions
 * 
 * @see DOMTag
 */
public class MetaAppointment extends MetaData {
    /**
     * Every instruction carries this same class name, so only the tag name tells download, cancel,
     * response and the others apart.
     */
    private static final String INSTRUCTION_CLASS=
	"garmeto.server.instruction.Appointment";

    /**constructor*/
    public MetaAppointment() {
	xml=new DOMTag("http://www.vendor.example", "Appointment");
    }

    /**add download appointment instruction*/
    public void addDownloadInstruction() {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "download", 
		INSTRUCTION_CLASS, false, 0, true); 
	xml.appendDocument(instruction);
    }

    /**add synchronize appointment instruction*/
    public void addSynchronizeInstruction() {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "synchronize", 
		INSTRUCTION_CLASS, false, 0, true); 
	xml.appendDocument(instruction);
    }

    /**add cancel instruction for the canceled appointment uid*/
    public void addCancelInstruction(String canceled) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "cancel", 
		INSTRUCTION_CLASS, false, 1, true); 
	// A null canceled throws NullPointerException because getClass is called on it; the String
	// arguments of the other methods behave the same way.
	instruction.appendTag("appointment", canceled.getClass().getName(), canceled);
	xml.appendDocument(instruction);
    }

    /**add response instruction for an appointment*/
    public void addResponseInstruction(String uid, String appointment, boolean accepted) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "response", 
		INSTRUCTION_CLASS, false, 3, true); 
	instruction.appendTag(uid, uid.getClass().getName(), uid);
	instruction.appendTag(appointment, appointment.getClass().getName(), appointment);
	// The flag is stored as the text true or false, typed as String.
	instruction.appendTag("Boolean", String.class.getName(), ""+accepted);
	xml.appendDocument(instruction);
    }

    /**add one meta file as a hint*/
    public void addHint(File file, String appointment, String on) {
	// File.length gives the size in bytes, so a 2048-byte file yields the size text 2048, and a
	// missing file yields 0.
	MetaFile hint=new MetaFile(file.getName(), appointment, on, ""+file.length());
	// The fourth argument matches the number of children appended below: one here, three for
	// response and setAppointment, none for download and synchronize.
	DOMTag instruction=new DOMTag("http://www.vendor.example", "addHint", 
		INSTRUCTION_CLASS, false, 1, true); 
	instruction.appendDocument(hint.getXML());
	xml.appendDocument(instruction);
    }

    /**add one meta file as a hint*/
    public void addHint(MetaFile hint) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "addHint", 
		INSTRUCTION_CLASS, false, 1, true); 
	instruction.appendDocument(hint.getXML());
	xml.appendDocument(instruction);
    }

    /**add an appointment instruction*/
    public void addAppointmentInstruction(String uid, String zone, String dateTime) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "setAppointment", 
		INSTRUCTION_CLASS, false, 3, true); 
	instruction.appendTag("uid", uid.getClass().getName(), uid);
	instruction.appendTag("zone", zone.getClass().getName(), zone);
	instruction.appendTag("dateTime", dateTime.getClass().getName(), dateTime);
	xml.appendDocument(instruction);
    }
}
