// Stand-in for the Garmeto server: one dispatched instruction of a request.
package garmeto.server;

import garmeto.arch.core.CacheData;
import garmeto.server.instruction.Session;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * What an instruction class sees of the request (its element, parameters,
 * builders, attachments, caller) and the answer it writes.
 */
public class Call
{
    /** the answer to a request whose session is unknown */
    public static final String EXPIRED = "<error>Your session has expired, please sign in again.</error>";

    private CacheData request;
    private Socket socket;
    private Element element;
    private List<Element> hints;

    private byte[] chunk = new byte[0];
    private int position;

    private StringBuilder answer = new StringBuilder();
    private List<byte[]> attachments = new ArrayList<byte[]>();
    private byte[] raw;

    Call(CacheData request, Socket socket)
    {
        this.request = request;
        this.socket = socket;
        request.reset();
    }

    void set(Element element, List<Element> hints)
    {
        this.element = element;
        this.hints = hints;
    }

    /**
     * @return the caller's user id, or null when the session id is unknown
     */
    public String uid()
    {
        return Session.uidOf(sid());
    }

    /**
     * @return the caller's session id (attribute sid of the instruction), or null
     */
    public String sid()
    {
        String sid = element.getAttribute("sid");

        return (sid.length() > 0) ? sid : null;
    }

    public Element element()
    {
        return element;
    }

    /**
     * @return the parameter elements: the element children that are not builders or,
     * when there are none, the following siblings up to the next instruction
     */
    public List<Element> params()
    {
        List<Element> list = new ArrayList<Element>();

        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n.getNodeType() == Node.ELEMENT_NODE && GarmetoServer.instructionClass(n) == null)
                list.add((Element)n);

        if (list.isEmpty())
        {
            for (Node n = element.getNextSibling(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() != Node.ELEMENT_NODE)
                    continue;

                if (GarmetoServer.instructionClass(n) != null)
                    break;

                list.add((Element)n);
            }
        }

        return list;
    }

    /**
     * @return the text of the i-th parameter, or null
     */
    public String param(int i)
    {
        List<Element> list = params();

        return (i >= 0 && i < list.size()) ? list.get(i).getTextContent() : null;
    }

    /**
     * @return the text of the first element named tag among the parameters and
     * their descendants (e.g. "id" inside a MetaUser), or null
     */
    public String param(String tag)
    {
        for (Element e : params())
        {
            if (tag.equals(e.getNodeName()))
                return e.getTextContent();

            NodeList inner = e.getElementsByTagName(tag);

            if (inner.getLength() > 0)
                return inner.item(0).getTextContent();
        }

        return null;
    }

    /**
     * @return the builder elements (addHint, setUploadReturn, remove) in order
     */
    public List<Element> hints()
    {
        return hints;
    }

    /**
     * @return the next size bytes of the request's attachments (fewer at the end)
     */
    public byte[] attachment(long size)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        while (out.size() < size)
        {
            if (position >= chunk.length)
            {
                chunk = request.getAttachmentData();
                position = 0;

                if (chunk == null)
                {
                    chunk = new byte[0];
                    break;
                }

                continue;
            }

            int n = (int)Math.min(chunk.length-position, size-out.size());
            out.write(chunk, position, n);
            position += n;
        }

        return out.toByteArray();
    }

    /**
     * Appends xml inside the answer root element Response.
     */
    public void answer(String xml)
    {
        answer.append(xml);
    }

    /**
     * Adds an answer attachment (after the earlier ones).
     */
    public void attach(byte[] b)
    {
        if (b != null && b.length > 0)
            attachments.add(b);
    }

    /**
     * Answers with these bytes alone, unframed.
     */
    public void raw(byte[] b)
    {
        raw = b;
    }

    public String remoteAddress()
    {
        return socket.getInetAddress().getHostAddress();
    }

    String answerText()
    {
        return answer.toString();
    }

    List<byte[]> attachments()
    {
        return attachments;
    }

    byte[] rawAnswer()
    {
        return raw;
    }
}
