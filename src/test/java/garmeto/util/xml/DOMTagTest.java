/*
 * Checks DOMTag and TagExtractor together: a session instruction serialises to one unprefixed line
 * that parses back with its class, session id and user fields, gallery hint text survives a save
 * and parse, and unreadable input gives null instead of an exception.
 */
package garmeto.util.xml;

import static org.junit.jupiter.api.Assertions.*;

import garmeto.arch.metadata.MetaFile;
import garmeto.arch.metadata.MetaGallery;
import garmeto.arch.metadata.MetaUser;
import garmeto.client.SessionManager;
import garmeto.util.TagExtractor;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DOMTagTest
{
	private static final String NS = "http://www.garmeto.com";

	@Test
	void sessionInstructionParsesBackForTheServer()
	{
		// Creating this session makes sid-42 the id the synchronize tag must carry as its sid
		// attribute; the id is cleared only after that check.
		SessionManager session = new SessionManager("sid-42", null, "secret1");

		// built as SessionManager.sessionUpdate builds it
		DOMTag header = new DOMTag(NS, "Session");
		DOMTag start = new DOMTag(NS, "synchronize", "garmeto.server.instruction.Session", false, 1, true);
		start.appendDocument(new MetaUser("alice1", "secret1", "Unknown", "Unknown", "Unknown").getXML());
		header.appendDocument(start);

		String xml = header.toString();
		assertTrue(xml.startsWith("<Session xmlns=\"" + NS + "\"><synchronize "), xml);
		// The namespace is declared once on the root and inherited, so no tag is prefixed, and the
		// text has no declaration or line break.
		assertFalse(xml.contains("<?xml") || xml.contains(":synchronize") || xml.contains("\n"), xml);

		Document doc = DOMTag.parse(xml, false);
		Element sync = (Element)doc.getElementsByTagName("synchronize").item(0);
		assertEquals("garmeto.server.instruction.Session", sync.getAttribute("class"));
		assertEquals("sid-42", sync.getAttribute("sid"));
		session.clearSID();
		assertEquals("garmeto.arch.metadata.MetaUser", ((Element)doc.getElementsByTagName("MetaUser").item(0)).getAttribute("class"));
		assertEquals("alice1", TagExtractor.extractTagValue(doc, "id"));
		assertEquals("secret1", TagExtractor.extractTagValue(doc, "password"));
		assertEquals("Unknown", TagExtractor.extractTagValue(doc, "lastLogin"));
		// The stored value is Unknown, yet the form with a null fallback gives null, so Unknown
		// reads as unset.
		assertNull(TagExtractor.extractTagValue(doc, "lastLogin", null));
		// Non-numeric text such as alice1 gives -1.
		assertEquals(-1, TagExtractor.extractTagIntValue(doc, "id", null));
		// A tag that never occurs gives null, not an empty array.
		assertNull(TagExtractor.extractTagValues(doc, "peer"));
	}

	@Test
	void galleryHintsKeepTextAndPairing(@TempDir Path dir) throws Exception
	{
		// The description mixes an ampersand, quotes, a non-ASCII letter and a less-than sign, and
		// all must come back unchanged after saving.
		String html = "<html>Tom & Jerry <b>\"Māori\"</b> 1 < 2</html>";
		MetaGallery gallery = new MetaGallery();
		gallery.addHint(new MetaFile("a.png", "100", html, "10"));
		gallery.addHint(new MetaFile("b.png", "200", "plain", "20"));
		File f = dir.resolve("gallery.xml").toFile();
		gallery.save(f);

		Document doc = DOMTag.parse(f);
		assertEquals(html, TagExtractor.extractTagValue(doc, "description"));
		assertArrayEquals(new String[] {"a.png", "b.png"}, TagExtractor.extractTagValues(doc, "name"));
		assertArrayEquals(new String[] {"100", "200"}, TagExtractor.extractTagValues(doc, "timestamp"));
		// Tags are dropped, entities decoded and the br break becomes a space: Jerry</b><br>1
		// reads as Jerry 1.
		assertEquals("Tom & Jerry 1 < 2", TagExtractor.extractLineText("<html>Tom &amp; <b>Jerry</b><br>1 &lt; 2</html>"));

		// an answer in the root's namespace reads as the bare tag GalleryTransferThread looks for
		DOMTag answer = new DOMTag(NS, "Response");
		answer.appendDocument(new DOMTag(NS, "synchronize"));
		assertTrue(answer.toString().contains("<synchronize/>"), answer.toString());
	}

	@Test
	void brokenTextGivesNull()
	{
		assertNull(DOMTag.parse("<IM><from>bob", false));
		assertNull(DOMTag.parse(new File("no-such-file.xml")));
		assertEquals("Unknown", TagExtractor.extractTagValue(null, "uid"));
	}
}
