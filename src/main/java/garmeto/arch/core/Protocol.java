package garmeto.arch.core;

import java.net.Socket;

/**
 * This interface defines a connection that sends and
 * reads CacheData.
 */
public interface Protocol {

  /**
   * This method opens the connection.
   * @return true if the connection is opened.
   */
  public boolean init();

  /**
   * This method returns the socket to read from or send to.
   * @return the socket.
   */
  public Socket listen();

  /**
   * This method reads data from a socket.
   * @param socket the socket.
   * @return the data read.
   * @throws Exception if the data cannot be read.
   */
  public CacheData read(Socket socket) throws Exception;

  /**
   * This method sends data over a socket.
   * @param cacheData the data.
   * @param socket the socket.
   * @return true if the data is sent.
   */
  public boolean send(CacheData cacheData, Socket socket);

  /**
   * This method sends data over a socket and reports the progress.
   * @param cacheData the data.
   * @param socket the socket.
   * @param progression the progress sink.
   * @return true if the data is sent.
   */
  public boolean send(CacheData cacheData, Socket socket, Progression progression);

  /**
   * This method returns the client socket.
   * @return the client socket.
   */
  public Socket getClientSocket();

  /**
   * This method closes the connection.
   * @return true if the connection is closed.
   */
  public boolean shutdown();
}
