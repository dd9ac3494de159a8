// Stand-in for the Garmeto server (the real one is not part of the project).
package garmeto.server;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.net.SSLConnection;
import garmeto.util.ByteVector;
import garmeto.util.SystemLogger;
import garmeto.util.xml.DOMTag;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Starts the stand-in server: reads one framed instruction per TLS connection on
 * ServerConstant.DEFAULT_PORT, calls garmeto.server.instruction.Class.method(Call)
 * for each instruction element and writes one framed answer.
 */
public class GarmetoServer
{
    static final String PACKAGE = "garmeto.server.instruction.";

    private static SSLConnection connection;

    private static Thread acceptor;

    public static void main(String[] args) throws Exception
    {
        start();
        acceptor.join();
    }

    /**
     * Applies the settings and starts listening; does nothing when already started.
     */
    public static synchronized void start()
    {
        if (connection != null)
            return;

        settings();

        final SSLConnection ssl = new SSLConnection(ServerConstant.DEFAULT_PORT);

        if (!ssl.init())
            throw new IllegalStateException("Unable to listen on port "+ServerConstant.DEFAULT_PORT);

        connection = ssl;
        acceptor = new Thread(new Runnable()
        {
            public void run()
            {
                while (connection == ssl)
                {
                    final Socket socket = ssl.listen();

                    if (socket == null)
                        break;

                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            serve(ssl, socket);
                        }
                    }).start();
                }
            }
        }, "GarmetoServer");
        acceptor.start();
        Relay.start();
    }

    /**
     * Stops listening; does nothing when not started.
     */
    public static synchronized void stop()
    {
        if (connection == null)
            return;

        SSLConnection ssl = connection;
        connection = null;
        ssl.shutdown();
        Relay.stop();

        try
        {
            acceptor.join(5000);
        }
        catch (InterruptedException e)
        {}
    }

    private static void settings()
    {
        String home = System.getProperty("garmeto.home");

        if (home != null && home.length() > 0)
            ServerConstant.GARMETO_HOME = new File(home).getAbsolutePath();

        String h = ServerConstant.GARMETO_HOME+File.separator;
        ServerConstant.SERVER_DB_DIR = ServerConstant.GARMETO_HOME;
        ServerConstant.USER_DB_DIR = h+"users";
        ServerConstant.CACHE_DIR = h+"cache";
        ServerConstant.PEER_GROUP_DIR = h+"peers";
        ServerConstant.QUICK_SEARCH_DIR = h+"search";
        ServerConstant.PREMIUM_DIR = h+"premium";
        ServerConstant.LOG_DIR = h+"log";
        ServerConstant.ADMIN_DIR = h+"admin";
        ServerConstant.ARCHIVE_DIR = h+"archive";
        ServerConstant.FEATURED_DIR = h+"featured";
        ServerConstant.NEW_DIR = h+"new";

        new File(ServerConstant.USER_DB_DIR).mkdirs();
        new File(ServerConstant.CACHE_DIR).mkdirs();
        new File(ServerConstant.PEER_GROUP_DIR).mkdirs();
        new File(ServerConstant.LOG_DIR).mkdirs();
    }

    private static void serve(SSLConnection ssl, Socket socket)
    {
        try
        {
            CacheData request = ssl.read(socket);
            Call call = new Call(request, socket);

            dispatch(request.getInstruction(), call);

            if (call.rawAnswer() != null)
            {
                socket.getOutputStream().write(call.rawAnswer());
                socket.getOutputStream().flush();
            }
            else
            {
                ByteVector answer = new ByteVector();
                answer.setInstruction(("<Response>"+call.answerText()+"</Response>").getBytes());

                for (byte[] b : call.attachments())
                    answer.addAttachmentData(b);

                ssl.send(answer, socket);
            }
        }
        catch (Exception e)
        {
            SystemLogger.printException(e);
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (Exception e)
            {}
        }
    }

    /**
     * Calls each main instruction of the request in document order; builders
     * (addHint, setUploadReturn, a remove after an upload) go to the main
     * instruction before them.
     */
    private static void dispatch(String text, Call call)
    {
        Document doc = (text == null) ? null : DOMTag.parse(text, false);

        if (doc == null)
        {
            call.answer("<error>Unreadable request</error>");
            return;
        }

        List<Element> mains = new ArrayList<Element>();
        List<List<Element>> hints = new ArrayList<List<Element>>();
        NodeList all = doc.getElementsByTagName("*");

        for (int i=0;i<all.getLength();i++)
        {
            Element e = (Element)all.item(i);
            String cls = instructionClass(e);

            if (cls == null)
                continue;

            int owner = -1;

            for (int j=mains.size()-1;j>=0 && owner<0;j--)
                if (cls.equals(instructionClass(mains.get(j))))
                    owner = j;

            if (isBuilder(e, (owner < 0) ? null : mains.get(owner)))
            {
                if (owner < 0)
                    owner = mains.size()-1;

                if (owner >= 0)
                    hints.get(owner).add(e);
            }
            else
            {
                mains.add(e);
                hints.add(new ArrayList<Element>());
            }
        }

        for (int i=0;i<mains.size();i++)
        {
            Element e = mains.get(i);
            call.set(e, hints.get(i));
            invoke(instructionClass(e).substring(PACKAGE.length()), e.getNodeName(), call);
        }
    }

    private static boolean isBuilder(Element e, Element main)
    {
        String name = e.getNodeName();

        if ("addHint".equals(name) || "setUploadReturn".equals(name))
            return true;

        return "remove".equals(name) && main != null && "upload".equals(main.getNodeName());
    }

    private static void invoke(String cls, String method, Call call)
    {
        Method m = null;

        try
        {
            m = Class.forName(PACKAGE+cls).getMethod(method, Call.class);
        }
        catch (Exception e)
        {}

        if (m == null || !Modifier.isStatic(m.getModifiers()))
        {
            call.answer("<error>Unknown instruction</error>");
            return;
        }

        try
        {
            m.invoke(null, call);
        }
        catch (InvocationTargetException e)
        {
            SystemLogger.printException((e.getCause() instanceof Exception) ? (Exception)e.getCause() : e);
            call.answer("<error>The server could not complete the request.</error>");
        }
        catch (Exception e)
        {
            SystemLogger.printException(e);
            call.answer("<error>The server could not complete the request.</error>");
        }
    }

    /**
     * @return the instruction class named by one of the element's attributes, or null
     */
    static String instructionClass(Node n)
    {
        if (n == null || n.getNodeType() != Node.ELEMENT_NODE)
            return null;

        NamedNodeMap attributes = n.getAttributes();

        for (int i=0;i<attributes.getLength();i++)
        {
            String value = attributes.item(i).getNodeValue();

            if (value != null && value.startsWith(PACKAGE) && value.length() > PACKAGE.length())
                return value;
        }

        return null;
    }
}
