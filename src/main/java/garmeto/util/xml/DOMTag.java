/*
 * Builds a small XML element tree with the DOM, writes it out by hand as one compact line, and
 * parses XML text or files back into DOM documents. The constructors create a root element,
 * optionally marked as a serialised call with class, static and args attributes, or as an
 * instruction that carries the session id. appendTag and appendDocument then add children under
 * that root. toString walks the tree recursively, declares xmlns only where an element's namespace
 * differs from its parent's, and escapes text and attribute values, line breaks included. Parsing
 * returns null on missing input or failure, and logs the error unless told not to.
 */
package garmeto.util.xml;

import garmeto.client.SessionManager;
import garmeto.util.DataIOHandler;
import garmeto.util.SystemLogger;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * An XML element built in memory: a plain tag, a serialised object
 * (class, static, args) or an instruction to the server (plus instruction
 * and the session id). Children are written in the namespace of their parent,
 * without prefixes, and the text goes out compact on one line (line breaks
 * as character references), without a declaration.
 */
public class DOMTag
{
	private Document document;
	private Element root;

	public DOMTag(String ns, String name)
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace-aware, so createElementNS keeps each element's namespace URI, which write
			// compares to decide where to declare xmlns.
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().newDocument();
		}
		catch(Exception e)
		{
			// Rethrown unchecked, so callers of the constructor need not catch a checked
			// exception.
			throw new IllegalStateException(e);
		}

		root = document.createElementNS(ns, name);
		document.appendChild(root);
	}

	public DOMTag(String ns, String name, String className, boolean flag, int count)
	{
		this(ns, name);

		root.setAttribute("class", className);
		// The flag and the count are written as their text, for example "true" and "3".
		root.setAttribute("static", ""+flag);
		root.setAttribute("args", ""+count);
	}

	public DOMTag(String ns, String name, String className, boolean flag, int count, boolean instruction)
	{
		this(ns, name, className, flag, count);

		root.setAttribute("instruction", ""+instruction);

		// sid is added only to instructions and only when a session id exists; other tags still
		// carry instruction="false".
		String sid = SessionManager.getSID();

		if(instruction && sid != null)
		{
			root.setAttribute("sid", sid);
		}
	}

	public void appendTag(String tag, String type, String value)
	{
		appendTag(tag, type, value, false);
	}

	public void appendTag(String tag, String type, String value, boolean instruction)
	{
		// Children take the root's namespace, so write declares no xmlns on them.
		Element leaf = document.createElementNS(root.getNamespaceURI(), tag);
		leaf.setAttribute("type", type);

		if(instruction)
		{
			leaf.setAttribute("instruction", "true");
		}

		// A null value leaves the element without children, and it is written as a self-closing
		// tag.
		if(value != null)
		{
			leaf.setTextContent(value);
		}

		root.appendChild(leaf);
	}

	/**
	 * Appends a copy of the given tag as it is now.
	 */
	public void appendDocument(DOMTag child)
	{
		// importNode makes a deep copy owned by this document, so later changes to child do not
		// show here; an imported root in another namespace gets its own xmlns when written.
		root.appendChild(document.importNode(child.root, true));
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder(256);
		// A null parent namespace makes the root declare its namespace whenever it has one.
		write(root, null, sb);

		return sb.toString();
	}

	private static void write(Element e, String parentNs, StringBuilder sb)
	{
		String ns = e.getNamespaceURI();

		sb.append('<').append(e.getTagName());

		// For example, a root in namespace N declares xmlns="N", and its children in N declare
		// nothing. A child in M declares xmlns="M", and its own children in M declare nothing
		// again.
		if(ns != null && !ns.equals(parentNs))
		{
			sb.append(" xmlns=\"").append(escape(ns)).append('"');
		}

		NamedNodeMap attributes = e.getAttributes();

		for(int i = 0; i < attributes.getLength(); i++)
		{
			Node a = attributes.item(i);
			sb.append(' ').append(a.getNodeName()).append("=\"").append(escape(a.getNodeValue())).append('"');
		}

		// setTextContent("") adds no text node, so an empty value also gives a self-closing tag
		// such as <tag type="x"/>.
		if(!e.hasChildNodes())
		{
			sb.append("/>");
			return;
		}

		sb.append('>');

		for(Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if(n.getNodeType() == Node.ELEMENT_NODE)
			{
				write((Element)n, ns, sb);
			}
			else
			{
				// Any node that is not an element is written as its escaped value.
				sb.append(escape(n.getNodeValue()));
			}
		}

		sb.append("</").append(e.getTagName()).append('>');
	}

	private static String escape(String s)
	{
		StringBuilder sb = new StringBuilder(s.length()+16);

		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);

			switch(c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				// Line breaks become character references, which keeps the output on one line and
				// stops a parser from turning them into spaces inside attribute values.
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				default: sb.append(c);
			}
		}

		return sb.toString();
	}

	public static Document parse(File file)
	{
		if(file == null || !file.isFile())
		{
			return null;
		}

		try
		{
			// Read errors and malformed XML are logged and give null, the same result as a missing
			// file.
			return parse(DataIOHandler.read(file));
		}
		catch(Exception e)
		{
			SystemLogger.printException(e);
		}

		return null;
	}

	public static Document parse(String xml)
	{
		return parse(xml, true);
	}

	/**
	 * @param report false to fail silently (partial text is expected)
	 * @return the document, or null if the text is not well formed
	 */
	public static Document parse(String xml, boolean report)
	{
		if(xml == null)
		{
			return null;
		}

		try
		{
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			// Warnings and recoverable errors are ignored; only a fatal error stops parsing, and
			// it reaches the catch below.
			builder.setErrorHandler(new ErrorHandler()
			{
				public void warning(SAXParseException e) {}
				public void error(SAXParseException e) {}
				public void fatalError(SAXParseException e) throws SAXParseException
				{
					throw e;
				}
			});

			return builder.parse(new InputSource(new StringReader(xml)));
		}
		catch(Exception e)
		{
			// With report false, expected failures such as partial text stay out of the log.
			if(report)
			{
				SystemLogger.printException(e);
			}
		}

		return null;
	}
}
