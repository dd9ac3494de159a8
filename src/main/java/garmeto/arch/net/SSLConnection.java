/*
 * Opens TLS sockets in place of the plain ones in TCPConnection, reusing its framing, read and
 * send. The constructor picks the cache directory by role and, for a server, stores the default
 * SSLServerSocketFactory. init then binds the listening socket or connects the client.
 */
package garmeto.arch.net;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Protocol;
import garmeto.arch.core.ServerConstant;
import garmeto.util.SystemLogger;

import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocketFactory;

public final class SSLConnection extends TCPConnection implements Protocol
{
    public SSLConnection(int port)
    {
        this(null, port, true);
    }

    public SSLConnection(String ip, int port, boolean isServer)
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
            factory = SSLServerSocketFactory.getDefault();
        }

        size = 8*1024;
    }

    @Override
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
            	// The client goes through the default SSLSocketFactory directly, so a proxy set
            	// with setProxy is not used here.
            	socket = SSLSocketFactory.getDefault().createSocket(ip, port);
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
}
