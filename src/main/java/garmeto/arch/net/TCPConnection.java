/*
 * Moves framed messages over TCP: an 8-byte total size, a 4-byte instruction size, the instruction
 * bytes and then attachment bytes, with both sizes written low byte first. A caller builds the
 * object for a server or client role and calls init to bind or connect. It then uses listen to get
 * the socket to talk on, passes that socket to send or read, and finally calls shutdown or cleanup
 * to close it. The size field is shared: read uses it as its chunk length and in its
 * memory-versus-file cutoff. Progress reported during send is scaled to kilobytes for messages
 * over 1024 bytes.
 */
package garmeto.arch.net;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Progression;
import garmeto.arch.core.Protocol;
import garmeto.arch.core.ServerConstant;
import garmeto.util.ByteVector;
import garmeto.util.FileCache;
import garmeto.util.SystemLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UnknownFormatConversionException;

import javax.net.ServerSocketFactory;

public class TCPConnection implements Protocol
{
    /**
     * ip is the host a client connects to; tmpDir is the directory read hands to FileCache for
     * large messages.
     */
    protected String ip, tmpDir;

    /**
     * size is the read chunk length in bytes, 8192 by default; read keeps messages up to size*128
     * bytes in memory.
     */
    protected int port, size;
    protected boolean isServer;
    protected Proxy proxy;
    protected Socket socket;
    protected ServerSocket serverSocket;
    /**
     * Only set for a server, and init calls it, so a subclass using the no-arg constructor must
     * assign it before init.
     */
    protected ServerSocketFactory factory;

    protected TCPConnection()
    {}

    public TCPConnection(int port)
    {
        this(null, port, true);
    }

    public TCPConnection(String ip, int port, boolean isServer)
    {
        this.port = port;
        this.ip = ip;

        if(isServer)
        {
            tmpDir = ServerConstant.CACHE_DIR;
        }
        else
        {
            tmpDir = FileConstant.CACHE_DIR;
        }

        this.isServer = isServer;

        if(this.isServer)
        {
            factory = ServerSocketFactory.getDefault();
        }

        size = 8*1024;
    }

    /**
     * Closes only the socket field and drops the reference; unlike shutdown, the server socket
     * stays open.
     */
    public void cleanup()
    {
        try
        {
            if(socket != null && !socket.isClosed())
            {
                socket.close();
            }

            socket = null;
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);
        }
    }

    /**
     * Binds the listening socket for a server, or connects a client (through the proxy when one is
     * set) with a 20-second read timeout. Returns false after logging any failure.
     */
    public boolean init()
    {
        try
        {
            if(isServer)
            {
                serverSocket = factory.createServerSocket(port);
            }
            else
            {
            	if(proxy != null)
            	{
            		socket = new Socket(proxy);
            		socket.connect(new InetSocketAddress(ip, port));
            	}
            	else
            	{
            		socket = new Socket(ip, port);
            	}

                socket.setSoTimeout(20*1000);
            }
            return true;
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);
        }

        return false;
    }

    public boolean isServerType()
    {
        return isServer;
    }

    /**
     * Reads one message from the given socket. After the header, incoming chunks first fill the
     * instruction array. The rest of the chunk that completes it, and every later chunk, is
     * appended as attachment data. Reading stops once the declared total has arrived or the stream
     * ends.
     */
    public CacheData read(Socket socket) throws Exception
    {
        byte[] last = null, roi = null;

        int sizeIntrct = 0, offset = 0;

        long size_data = 0L, offset_data = 0L;

        CacheData cacheData = null;

        byte[] temp = new byte[size];

        BufferedInputStream in = new BufferedInputStream(socket.getInputStream());

        // header: total size (8 bytes), then instruction size (4 bytes), low byte first
        size_data = readLong(in);

        sizeIntrct = readInt(in);

        // With the default size of 8192 the cutoff is 1,048,576 bytes: a 1,000,000-byte message
        // goes into a ByteVector, and a 2,000,000-byte one goes into a FileCache under tmpDir.
        if(size_data <= this.size*128)
        {
            cacheData = new ByteVector();
        }
        else
        {
            cacheData = new FileCache(this.tmpDir);
        }

        // A zero or negative instruction size is rejected before any body bytes are read.
        if(sizeIntrct > 0)
        {
            roi = new byte[sizeIntrct];
        }
        else
        {
            throw new IllegalArgumentException("Size of declared byte[] is <= 0.");
        }

        while(offset_data < size_data)
        {
            int numRead = in.read(temp, 0, temp.length);

            if(numRead == -1)
            {
                break;
            }

            offset_data = offset_data + numRead;

            if(offset < roi.length)
            {
                // The chunk ends before the instruction is complete, so all of it is copied into
                // roi and the loop reads again without adding an attachment.
                if((offset + numRead) < roi.length)
                {
                    System.arraycopy(temp, 0, roi, offset, numRead);
                    offset = offset + numRead;

                    continue;
                }
                else
                {
                    // Example: instruction length 10, offset 0, 8192 bytes read. dif is 10 and
                    // those bytes finish roi; offset becomes 8192, and the remaining 8182 bytes
                    // become the first attachment piece.
                    int dif = roi.length - offset;

                    System.arraycopy(temp, 0, roi, offset, dif);

                    offset = offset + numRead;

                    cacheData.setInstruction(roi);

                    last = new byte[offset - roi.length];
                    System.arraycopy(temp, dif, last, 0, last.length);

                    temp = last;
                }
            }
            else
            {
                if(cacheData.getInstruction() == null)
                {
                    cacheData.setInstruction(roi);
                }

                // A short read is trimmed to the bytes actually received, so the attachment
                // carries no unused buffer space.
                if(numRead < this.size)
                {
                    last = new byte[numRead];
                    System.arraycopy(temp, 0, last, 0, last.length);

                    temp = last;
                }
            }

            cacheData.addAttachmentData(temp);

            if(offset_data >= size_data)
            {
                break;
            }

            // Allocates a new buffer for the next chunk instead of refilling the array just passed
            // to addAttachmentData.
            temp = new byte[this.size];
        }

        // Rejects the assembled message when the instruction is under 4 bytes or longer than the
        // size cacheData reports.
        if(roi.length > cacheData.getSize() || roi.length < 4)
        {
            throw new UnknownFormatConversionException("Incorrect protocol transfer format, data might be corrupted");
        }

        return cacheData;
    }

    /**
     * For a server this blocks until a client connects and returns that new socket; for a client
     * it returns the socket opened by init. Returns null after a logged failure.
     */
    public Socket listen()
    {
        try
        {
            if(isServer)
            {
                return serverSocket.accept();
            }
            else
            {
                return socket;
            }
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);
        }

        return null;
    }

    public Socket getClientSocket()
    {
    	return socket;
    }

    /**
     * Writes one message in the frame read expects. Attachments are sent only when the instruction
     * size is below the total size. cacheData.reset is called first so getAttachmentData is
     * drained from the start until it returns null. Returns false after logging any exception.
     */
    public boolean send(CacheData cacheData, Socket socket)
    {
        long size = 0;
        int to;
        byte[] toSend = null;

        try
        {
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());

            size = cacheData.getSize();

            // Example: size 258 goes out as 02 01 00 00 00 00 00 00; write keeps only the low 8
            // bits of each shifted value.
            for(int i = 0; i < 8; i++)
            {
                out.write((int)(size >>> (i * 8)));
            }

            out.flush();

            to = cacheData.getInstructionSize();

            for(int i = 0; i < 4; i++)
            {
                out.write(to >>> (i * 8));
            }

            out.flush();

            toSend = cacheData.getInstruction().getBytes();

            out.write(toSend, 0, toSend.length);

            if(to < cacheData.getSize())
            {
                out.flush();

                cacheData.reset();

                toSend = null;

                while((toSend = cacheData.getAttachmentData()) != null)
                {
                    out.write(toSend, 0, toSend.length);
                }
            }

            out.flush();
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);

            return false;
        }

        return true;
    }

    /**
     * Uses the same framing as the two-argument send, but updates progression after the
     * instruction and after each attachment piece. It returns false as soon as progression reports
     * a stop.
     */
    public boolean send(CacheData cacheData, Socket socket, Progression progression)
    {
        long size = 0;
        int to;
        byte[] toSend = null;

        try
        {
            BufferedOutputStream out = new BufferedOutputStream(socket.getOutputStream());

            size = cacheData.getSize();

            initProgression(progression, size);

            for(int i = 0; i < 8; i++)
            {
                out.write((int)(size >>> (i * 8)));
            }

            out.flush();

            to = cacheData.getInstructionSize();

            for(int i = 0; i < 4; i++)
            {
                out.write(to >>> (i * 8));
            }

            out.flush();

            toSend = cacheData.getInstruction().getBytes();

            if(progression.isStop())
            {
                return false;
            }

            out.write(toSend, 0, toSend.length);

            setProgressValue(progression, size, toSend.length);

            if(to < cacheData.getSize())
            {
                out.flush();

                cacheData.reset();

                toSend = null;

                while((toSend = cacheData.getAttachmentData()) != null)
                {
                    if(progression.isStop())
                    {
                        return false;
                    }

                    out.write(toSend, 0, toSend.length);

                    setProgressValue(progression, size, toSend.length);
                }
            }

            out.flush();

            // Passes the gap between size and the current progress value through setProgressValue
            // as a last update.
            to = (int)(size - progression.getValue());

            setProgressValue(progression, size, to);
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);

            return false;
        }

        return true;
    }

    /**
     * Drops the factory and host, then closes the client socket and, for a server, the listening
     * socket. If a close throws, both socket references are still cleared and false is returned.
     */
    public boolean shutdown()
    {
        try
        {
            this.factory = null;

            this.ip = null;

            if(socket != null && !socket.isClosed())
            {
                socket.close();
            }

            this.socket = null;

            if(this.isServer && serverSocket != null && !serverSocket.isClosed())
            {
                serverSocket.close();
            }

            this.serverSocket = null;

            return true;
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);
        }

        this.socket = null;
        this.serverSocket = null;

        return false;
    }

    /**
     * Sizes over 1024 bytes are counted in whole kilobytes, so 5000 bytes gives a maximum of 4;
     * smaller sizes are counted in bytes. A null progression is ignored.
     */
    private void initProgression(Progression progression, long size)
    {
        if(progression != null)
        {
            progression.setMinimum(0);

            if(size > 1024)
            {
                progression.setMaximum((int)(size/1024));
            }
            else
            {
                progression.setMaximum((int)size);
            }

            progression.setValue(0);
        }
    }

    /**
     * Adds in the unit initProgression chose: for a 5000-byte message, a 2048-byte write adds 2,
     * and a part-kilobyte in one write is dropped by integer division.
     */
    private void setProgressValue(Progression progression, long size, int added)
    {
        if(progression != null)
        {
            progression.setIndeterminate(false);

            if(size > 1024)
            {
                progression.setValue(progression.getValue() + added/1024);
            }
            else
            {
                progression.setValue(progression.getValue() + added);
            }
        }
    }

    /**
     * Assembles 4 bytes low byte first; for example, 0A 00 00 00 gives 10.
     */
    private int readInt(BufferedInputStream in) throws Exception
    {
        int value = 0;

        for(int i = 0; i < 4; i++)
        {
            value |= in.read() << (8 * i);
        }

        return value;
    }

    private long readLong(BufferedInputStream in) throws Exception
    {
        long value = 0L;

        for(int i = 0; i < 8; i++)
        {
            // The cast to long before shifting is needed because an int shift by 32 or more would
            // wrap its distance.
            value |= (long)in.read() << (8 * i);
        }

        return value;
    }

    /**
     * Ignores zero or negative sizes; the new value changes both read's chunk length and its
     * in-memory cutoff.
     */
    public void setBufferSize(int size)
    {
        if(size > 0)
        {
            this.size = size;
        }
    }

    /**
     * Only the plain TCP client path in init uses it, so it must be set before init.
     */
    public void setProxy(Proxy proxy)
    {
    	this.proxy = proxy;
    }
}
