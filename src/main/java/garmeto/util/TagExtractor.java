package garmeto.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads values out of parsed XML. A missing value is "Unknown" for
 * extractTagValue, null for the (outer, inner) lookups and -1 for numbers.
 */
public class TagExtractor
{
	protected TagExtractor() {}

	/**
	 * @return text of the first element named tag, or "Unknown"
	 */
	public static String extractTagValue(Document d, String tag)
	{
		String value = extractNodeValue(d == null ? null : d.getElementsByTagName(tag));

		return value == null ? "Unknown" : value;
	}

	/**
	 * @return trimmed value inner (child element, else attribute) of the first
	 * element named outer, its own text when inner is null, or null when absent
	 */
	public static String extractTagValue(Document d, String outer, String inner)
	{
		if(d == null)
		{
			return null;
		}

		NodeList nodes = d.getElementsByTagName(outer);

		if(nodes.getLength() == 0)
		{
			return null;
		}

		Element e = (Element)nodes.item(0);

		if(inner == null)
		{
			return e.getTextContent().trim();
		}

		nodes = e.getElementsByTagName(inner);

		if(nodes.getLength() > 0)
		{
			return nodes.item(0).getTextContent().trim();
		}

		if(e.hasAttribute(inner))
		{
			return e.getAttribute(inner).trim();
		}

		return null;
	}

	public static int extractTagIntValue(Document d, String tag, String inner)
	{
		try
		{
			return Integer.parseInt(extractTagValue(d, tag, inner));
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * @return value of the first element named tag, or def if it is missing or empty
	 */
	public static String extractTagValueWithDefault(Document d, String tag, String def)
	{
		String value = extractNodeValue(d == null ? null : d.getElementsByTagName(tag));

		if(value == null || value.length() == 0)
		{
			return def;
		}

		return value;
	}

	/**
	 * @return texts of all elements named tag in document order, or null if none
	 */
	public static String[] extractTagValues(Document d, String tag)
	{
		if(d == null)
		{
			return null;
		}

		NodeList nodes = d.getElementsByTagName(tag);

		if(nodes.getLength() == 0)
		{
			return null;
		}

		String[] values = new String[nodes.getLength()];

		for(int i = 0; i < values.length; i++)
		{
			values[i] = nodes.item(i).getTextContent();
		}

		return values;
	}

	public static String extractNodeValue(NodeList n)
	{
		if(n == null || n.getLength() == 0)
		{
			return null;
		}

		return n.item(0).getTextContent();
	}

	/**
	 * Reduces HTML to one line of plain text.
	 */
	public static String extractLineText(String s)
	{
		if(s == null)
		{
			return "";
		}

		s = s.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "");
		s = s.replace("&lt;", "<").replace("&gt;", ">").replace("&nbsp;", " ").replace("&amp;", "&");

		return s.replaceAll("\\s+", " ").trim();
	}

	/**
	 * Turns line breaks into &lt;br&gt;; the text may already hold HTML.
	 */
	public static String convertTextSpaceToHTML(String s)
	{
		if(s == null)
		{
			return null;
		}

		return s.replace("\r\n", "<br>").replace("\n", "<br>").replace("\r", "<br>");
	}
}
