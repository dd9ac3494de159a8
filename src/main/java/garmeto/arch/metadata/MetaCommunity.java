/*
 * Builds a Community XML document of instructions, each addressed to the live board instruction
 * class. The constructor creates the root element. Each add method creates one instruction
 * element, appends one child tag per argument (or the board's own XML for a submission), then
 * attaches it to the root, so repeated calls accumulate instructions in call order.
 */
package garmeto.arch.metadata;

import garmeto.util.xml.DOMTag;

/**
 * Class MetaCommunity is designed to create community related instructions
 * 
 * @see DOMTag
 */
public class MetaCommunity extends MetaData {
    /**
     * Shared by every instruction built here.
     */
    private static final String LIVE_BOARD_INSTRUCTION_CLASS=
	"garmeto.server.instruction.LiveBoard";

    /**constructor*/
    public MetaCommunity() {
	xml=new DOMTag("http://www.vendor.example", "Community");
    }

    /**add getNews instruction*/
    public void addGetNewsInstruction() {
	// The integer argument matches the number of child tags each instruction later receives: 0
	// here, 2 for getTopic, 4 for addReply; keep it in step when adding or removing tags.
	DOMTag instruction=new DOMTag("http://www.vendor.example", "getNews", 
		LIVE_BOARD_INSTRUCTION_CLASS, false, 0, true); 
	xml.appendDocument(instruction);
    }

    /**add getTopic instruction*/
    public void addGetTopicInstruction(String uid, String reference) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "getTopic", 
		LIVE_BOARD_INSTRUCTION_CLASS, false, 2, true); 
	// Each tag records the argument's runtime class name, java.lang.String for every parameter
	// here; a null argument throws NullPointerException at getClass() before the instruction is
	// attached.
	instruction.appendTag("uid", uid.getClass().getName(), uid);
	instruction.appendTag("reference", reference.getClass().getName(), reference);
	xml.appendDocument(instruction);
    }

    /**add get topics instruction*/
    public void addGetTopicsInstruction(String index, String start) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "getTopics", 
		LIVE_BOARD_INSTRUCTION_CLASS, false, 2, true); 
	instruction.appendTag("index", index.getClass().getName(), index);
	instruction.appendTag("start", start.getClass().getName(), start);
	xml.appendDocument(instruction);
    }

    /**add get topics instruction with a keyword filter*/
    public void addGetTopicsInstruction(String index, String start, String keyword) {
	// Same as the two-argument overload plus a filter tag, so the count rises to 3.
	DOMTag instruction=new DOMTag("http://www.vendor.example", "getTopics", 
		LIVE_BOARD_INSTRUCTION_CLASS, false, 3, true); 
	instruction.appendTag("index", index.getClass().getName(), index);
	instruction.appendTag("start", start.getClass().getName(), start);
	instruction.appendTag("filter", keyword.getClass().getName(), keyword);
	xml.appendDocument(instruction);
    }

    /**add getTopicSummary instruction*/
    public void addGetTopicSummaryInstruction(String reference) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "getTopicSummary", 
		LIVE_BOARD_INSTRUCTION_CLASS, false, 1, true); 
	// The reference argument is written under the tag name uid, not reference.
	instruction.appendTag("uid", reference.getClass().getName(), reference);
	xml.appendDocument(instruction);
    }

    /**add remove topic instruction*/
    public void addRemoveTopicInstruction(String topicUID) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "remove", 
	    LIVE_BOARD_INSTRUCTION_CLASS, false, 1, true); 
	// Here the topic id goes under reference, whereas getTopicSummary sends its id as uid.
	instruction.appendTag("reference", topicUID.getClass().getName(), topicUID);
	xml.appendDocument(instruction);
    }

    /**add submitTopic instruction*/
    public void addSubmitTopicInstruction(MetaLiveBoard board) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "submitTopic", 
		LIVE_BOARD_INSTRUCTION_CLASS, false, 1, true); 
	// The board's whole XML becomes the single child counted by the 1 above.
	instruction.appendDocument(board.getXML());
	xml.appendDocument(instruction);
    }

    /**add addReply instruction*/
    public void addReplyTopicInstruction(String uid, String address, String user, String message) {
	DOMTag instruction=new DOMTag("http://www.vendor.example", "addReply", 
		LIVE_BOARD_INSTRUCTION_CLASS, false, 4, true); 
	// Tag names differ from parameter names: uid becomes reference, address becomes id and user
	// becomes who.
	instruction.appendTag("reference", uid.getClass().getName(), uid);
	instruction.appendTag("id", address.getClass().getName(), address);
	instruction.appendTag("who", user.getClass().getName(), user);
	instruction.appendTag("message", message.getClass().getName(), message);
	xml.appendDocument(instruction);
    }
}
