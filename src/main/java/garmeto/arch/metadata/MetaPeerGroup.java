/*
 * Collects peer-group instructions under a PeerGroup root. Each add method builds one element
 * named for an operation and bound to INSTRUCTION_CLASS, adds its argument tags inside it, then
 * appends it to the root, so instructions accumulate in call order.
 */
package garmeto.arch.metadata;

import garmeto.util.xml.DOMTag;

public class MetaPeerGroup extends MetaData {

	private static final String INSTRUCTION_CLASS= "garmeto.server.instruction.PeerGroup";

	public MetaPeerGroup() {
		xml= new DOMTag("http://www.appns.example", "PeerGroup");
	}

	public void addPeerAddressInstruction(String gid) {
		// The count argument, here 1, matches the number of tags added inside the element. The
		// two-argument overload passes 2 and createPeerGroup passes 0.
		DOMTag tag= new DOMTag("http://www.appns.example", "getPeerAddress", INSTRUCTION_CLASS, false, 1, true);
		tag.appendTag("gid", gid.getClass().getName(), gid);
		xml.appendDocument(tag);
	}

	public void addPeerAddressInstruction(String gid, String uid) {
		DOMTag tag= new DOMTag("http://www.appns.example", "getPeerAddress", INSTRUCTION_CLASS, false, 2, true);
		tag.appendTag("gid", gid.getClass().getName(), gid);
		tag.appendTag("uid", uid.getClass().getName(), uid);
		xml.appendDocument(tag);
	}

	public void addRemoveGroupInstruction(String gid) {
		DOMTag tag= new DOMTag("http://www.appns.example", "removePeerGroup", INSTRUCTION_CLASS, false, 1, true);
		tag.appendTag("gid", gid.getClass().getName(), gid);
		xml.appendDocument(tag);
	}

	public void addHint(String uid) {
		DOMTag tag= new DOMTag("http://www.appns.example", "addHint", INSTRUCTION_CLASS, false, 1, true);
		tag.appendTag("uid", uid.getClass().getName(), uid);
		xml.appendDocument(tag);
	}

	public void addCreatePeerGroupInstruction() {
		xml.appendDocument(new DOMTag("http://www.appns.example", "createPeerGroup", INSTRUCTION_CLASS, false, 0, true));
	}

}
