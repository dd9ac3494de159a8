/*
 * Holds a meter's min, max and value as strings. The setters append them to a new Hiitchometer
 * root, or init reads them back from a parsed file.
 */
package garmeto.arch.metadata;

import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;

public class MetaMeter extends MetaData {

	private String min, max, value;
	private File file;

	public static final int MAX_INT_METER_VALUE= 100000;
	public static final String MAX_METER_VALUE= "100000";

	public MetaMeter() {
		xml= new DOMTag("http://www.appns.example", "Hiitchometer");
	}

	public MetaMeter(File file) {
		this.file= file;

		init();
	}

	private void init() {
		Document doc= DOMTag.parse(file);

		value= TagExtractor.extractTagValue(doc, "value");

		// A stored value of Unknown replaces all three with defaults: max 100000, min 0 and value
		// 1, and any min or max in the file is ignored.
		if(value.compareTo("Unknown")!= 0){
			max= TagExtractor.extractTagValue(doc, "max");
			min= TagExtractor.extractTagValue(doc, "min");
		}
		else {
			max= MAX_METER_VALUE;
			min= 0 +"";
			value= 1 +"";
		}
	}

	public String getMaximum() {
		return max;
	}

	public void setMaximum(String max) {
		this.max= max;

		// Tagged with the Integer class name, although the value is kept as a string.
		xml.appendTag("max", Integer.class.getName(), max, false);
	}

	public String getMinimum() {
		return min;
	}

	public void setMinimum(String min) {
		this.min= min;

		xml.appendTag("min", Integer.class.getName(), min, false);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value= value;

		xml.appendTag("value", Integer.class.getName(), value, false);
	}

}
