/*
 * Holds one file's name, timestamp, description and size as strings, and builds the inherited xml
 * tag from them as soon as the constructor has checked them. The gallery and inbox builders embed
 * that XML inside their addHint elements, and MetaGallery.getTimestamp later reads the name and
 * timestamp pairs back.
 */
package garmeto.arch.metadata;

import garmeto.util.xml.DOMTag;

import java.io.File;

public final class MetaFile extends MetaData {

	private String name;
	private String timestamp;
	private String description;
	private String size;
	
	public MetaFile(String name, String timestamp, String description, String size) {
		// An empty name is rejected the same way as null, and both throw NullPointerException.
		if (name==null || name.length()<=0) {
			this.name = null;
			throw new NullPointerException("File name cannot be null.");
		} else {
			if (name.indexOf(File.separator)!=-1) {
				// Keeps only the part after the last separator, so "photos/a.jpg" with "/" as
				// separator becomes "a.jpg".
				name = name.substring(name.lastIndexOf(File.separator)+1);
			}
			this.name = name;
			
			if (timestamp==null || timestamp.length()<=0) {
				this.timestamp = null;
				throw new NullPointerException("Timestamp for file cannot be null.");
			} else {
				this.timestamp = timestamp;
				
				if (description==null || description.length()<=0) {
					this.description = "None";
				} else {
					this.description = description;
				}
				
				if (size==null || size.length()<=0) {
					this.size = null;
					throw new NullPointerException("Size of file cannot be null.");
				} else {
					this.size = size;
					// init runs last because it calls getClass() on every field. By this point the
					// description has already been defaulted to "None" if it was missing.
					init();
				}
			}
		}
	}
	
	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}

	public String getTimestamp() {
		return timestamp;
	}
	
	public String getSize() {
		return size;
	}

	protected void init() {
		xml = new DOMTag("http://www.metadata.example", this.getClass().getSimpleName(), this.getClass().getName(), false, 4);
		xml.appendTag("name", name.getClass().getName(), name, false);
		xml.appendTag("timestamp", timestamp.getClass().getName(), timestamp, false);
		xml.appendTag("description", description.getClass().getName(), description, false);
		xml.appendTag("size", size.getClass().getName(), size, false);
	}

}
