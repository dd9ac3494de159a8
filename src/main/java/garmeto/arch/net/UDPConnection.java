/*
 * Sends and receives single UDP datagrams whose payload is prefixed by a 4-byte length, low byte
 * first. init opens a socket bound to port for a server, or to any free port for a client. send
 * frames data and addresses it to ip and port. receive returns the raw 512-byte buffer, and
 * translate strips the prefix and decodes the text.
 */
package garmeto.arch.net;

import garmeto.util.SystemLogger;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPConnection
{
    protected int port;
    protected String ip;
    protected boolean isServer;
    protected DatagramSocket socket;

    public static final int PACKET_LENGTH = 512;

    /**
     * Leaves isServer false, so init opens a client socket.
     */
    public UDPConnection(String ip, int port)
    {
        this.port = port;
        this.ip = ip;
    }

    public UDPConnection(String ip, int port, boolean isServer)
    {
        this.port = port;
        this.ip = ip;
        this.isServer = isServer;
    }

    public void cleanup()
    {
        try
        {
            if(socket != null && !socket.isClosed())
            {
                socket.close();
            }
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);
        }
    }

    public boolean init()
    {
        try
        {
            if(isServer)
            {
                socket = new DatagramSocket(port);
            }
            else
            {
                socket = new DatagramSocket();
            }

            return true;
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);
        }

        return false;
    }

    /**
     * Blocks until a datagram arrives and returns the whole 512-byte array, with unused bytes left
     * zero and longer datagrams cut to 512. translate uses the length prefix to find the real
     * payload. Returns null after a logged failure.
     */
    public byte[] receive()
    {
        try
        {
            byte[] data = new byte[PACKET_LENGTH];

            DatagramPacket packet = new DatagramPacket(data, data.length);

            socket.receive(packet);

            return data;
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);
        }

        return null;
    }

    /**
     * Returns the bytes after the 4-byte prefix as a String in the platform default charset, or
     * null when the length is zero, negative or longer than what follows. Example: prefix 05 00 00
     * 00 decodes data[4..8].
     */
    public static String translate(byte[] data)
    {
        int len = 0, mask[] = {0x000000FF, 0x0000FF00, 0x00FF0000, 0xFF000000};

        byte[] byt = null;

        for(int i = 3; i >= 0; i--)
        {
            // Each byte is sign-extended when promoted to int, so the mask keeps only its own 8
            // bits at position i; without it, a byte such as 0x80 would set every higher bit.
            len |= data[i] << (8 * i) & mask[i];
        }

        if(len > 0 && len <= data.length - 4)
        {
            byt = new byte[len];
            System.arraycopy(data, 4, byt, 0, byt.length);
        }
        else
        {
            return null;
        }

        return new String(byt);
    }

    public boolean send(byte[] data)
    {
        try
        {
            int len = data.length;

            byte[] b = new byte[len + 4];

            // Writes len low byte first into b[0..3], the layout translate reads.
            for(int i = 0; i < 4; i++)
            {
                b[i] = (byte)(len);
                len >>>= 8;
            }

            System.arraycopy(data, 0, b, 4, data.length);

            // The host name is resolved again on every send.
            InetAddress address = InetAddress.getByName(ip);

            DatagramPacket packet = new DatagramPacket(b, b.length, address, port);

            socket.send(packet);

            return true;
        }
        catch(Exception e)
        {
            SystemLogger.printException(e);
        }

        return false;
    }
}
