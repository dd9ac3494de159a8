package garmeto.client;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Progression;
import garmeto.arch.core.Protocol;
import garmeto.arch.net.SSLConnection;
import garmeto.arch.net.TCPConnection;
import garmeto.client.widget.dialog.HReportDialog;
import garmeto.security.Verifier;
import garmeto.util.ByteVector;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;

public class ClientAdapter {

    // properties
    private Protocol protocol = null;

    private boolean isSecure = true;

    public ClientAdapter(boolean secure) {
        super();

        // set connection type
        isSecure = secure;
    }


    /**
     * Asks the server for its signed host list and checks that the address
     * of the connected server is among the listed hosts.
     * @param host The server address.
     * @param port The server port number.
     * @return boolean
     */
    public static final boolean authenticate(String host, int port) {
        // send the echo request message
        DOMTag queryRoot = new DOMTag("http://www.garmeto.com", "EchoTest");
        queryRoot.appendTag("getSecureHost", "garmeto.server.instruction.EchoTest", "\n", true);
        ByteVector callForProtection = new ByteVector(1);
        callForProtection.setInstruction(queryRoot.toString().getBytes());
        Object tempDataVector[] = ClientAdapter.verifiableInstructionRequest(callForProtection, host, port);

        // verify that we have data
        if (tempDataVector != null && tempDataVector.length > 1) {
            try {
                Verifier myVerifier = new Verifier(FileConstant.CERT_FILE);
                boolean isVerified = myVerifier.verify((String)tempDataVector[0], (byte [])tempDataVector[1]);

                // test signature
                if (isVerified) {
                    String[] expectedHostValues = TagExtractor.extractTagValues(DOMTag.parse((String)tempDataVector[0]), "host");
                    if (expectedHostValues != null && expectedHostValues.length > 0) {
                        String realHost = (String)tempDataVector[2];
                        for(int i = 0; i < expectedHostValues.length; i++) {
                            if (realHost.compareTo(expectedHostValues[i]) == 0) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
            } catch (Exception e) {
                SystemLogger.printException(e);
            }
        }
        return false;
    }


    /**
     * <class> booleanRequest(CacheData, String, int): This method will send the given CacheData request to
     *         a remote server and wait for a boolean based response.
     * @return indicator
     * @param data The request data.
     * @param address The server address.
     * @param port The server port number.
     */
    public static boolean booleanRequest(CacheData data, String address, int port) {
        return booleanRequest(data, address, port, false);
    }

    public static boolean booleanRequest(CacheData data, String address, int port, boolean checkIfPermissionFailure) {
        // prepare the return indicator.
        boolean result = false;

        // create a new client adapter
        ClientAdapter adapter = new ClientAdapter(true);

        // connect to the server.
        if (!adapter.init(address, port)) {
            adapter.close();
            return false;
        }

        // send the request.
        boolean success = adapter.send(data);
        if (!success) {
            adapter.close();
            return false;
        }

        // read the response.
        String instruction = null;
        instruction = adapter.recieveInstruction();

        // close the adapter.
        adapter.close();

        // verify if the instruction has been retrieved.
        if(instruction != null && instruction.length() > 0) {
            // parse the response information.
            // if the response indicates true, set the return flag to true; else
            // leave the result set to false.
            if(instruction.indexOf("true") != -1) {
                result = true;
            } else {
                result = false;

                // check for failure report if a permission failure maybe possible.
                if (checkIfPermissionFailure) {
                    // report the response information.
                    HReportDialog.reportResponse(instruction);
                }
            }
        } else {
            SystemLogger.printError(adapter.getClass().getName() + ".booleanRequest(CacheData, String, int)", "Error, no data returned from request!");
        }

        // return the final result.
        return result;
    }


    /**
     * <class> close(): This method will close the connection to the target server.
     * @return indicator The closed indicator.
     */
    public boolean close() {
        // verify the current protocol is instantiated.
        if(protocol != null) {
            // shutdown the connection.
            if (!protocol.shutdown()) {
                SystemLogger.printError(getClass().getName() + ".close()", "TCP connection shutdown request failed.");
                return false;
            }
            protocol = null;
            return true;
        }
        SystemLogger.printError(getClass().getName() + ".close()", "Transport failure, protocol is null.");
        return false;
    }


    public Socket getClientSocket() {
        if (protocol != null) {
            return protocol.getClientSocket();
        }
        return null;
    }


    /**
     * init(String, int): This method will initialize the client adapter's connection to a
     *      remote server.
     * @return The initialized indicator.
     */
    public boolean init(String host, int port) {
        // perform the proper initialization based on the adapter transport.
        if (isSecure)
            return initSSL(host, port);
        else
            return initPlain(host, port);
    }


    /**
     * initPlain(String, int): This method will initialize the client adapter's plain TCP connection to a
     *      remote server, using the default proxy if one is selected.
     * @return The initialized indicator.
     */
    private boolean initPlain(String host, int port) {
        Proxy proxy = null;
        ProxySelector psel = ProxySelector.getDefault();
        try {
            URI proxyURI = new URI("socket://" + host + ":" + port);
            Object[] proxys = psel.select(proxyURI).toArray();
            if (proxys != null && proxys.length > 0 && proxys[0] instanceof Proxy)
                proxy = (Proxy)proxys[0];
        } catch (URISyntaxException urisex) {
            // connect without a proxy
        }

        // initialize the tcp protocol connection.
        TCPConnection connection = new TCPConnection(host, port, false);
        if (proxy != null)
            connection.setProxy(proxy);
        this.protocol = connection;

        // verify the protocol connection has been initialized.
        if(!protocol.init()) {
            protocol.shutdown();
            SystemLogger.printError(getClass().getName() + ".init(String, int)", "TCP connection initialization failed.");
            protocol = null;
            return false;
        }
        return true;
    }


    /**
     * initSSL(String, int): This method will initialize the client adapter's SSL connection to a
     *      remote server.
     * @return The initialized indicator.
     */
    private boolean initSSL(String host, int port) {
        // initialize the ssl protocol connection.
        protocol = new SSLConnection(host, port, false);

        // verify the protocol connection has been initialized.
        if(!protocol.init()) {
            protocol.shutdown();
            SystemLogger.printError(getClass().getName() + ".initSSL(String, int)", "SSL connection initialization failed.");
            protocol = null;
            return false;
        }
        return true;
    }


    /**
     * <class> instructionRequest(CacheData, String, int): This method will send the given CacheData request to
     *         a remote server and wait for a text based response.
     * @return instruction The response information of the request.
     * @param data The request data.
     * @param address The server address.
     * @param port The server port number.
     */
    public static String instructionRequest(CacheData data, String address, int port) {
        // prepare the return instruction string.
        String instruction = null;

        // create a new client adapter
        ClientAdapter adapter = new ClientAdapter(true);

        // connect to the server.
        if (!adapter.init(address, port)) {
            adapter.close();
            return null;
        }

        // send the request.
        boolean success = adapter.send(data);
        if (!success) {
            adapter.close();
            return null;
        }

        // read the response.
        instruction = adapter.recieveInstruction();

        // close the adapter.
        adapter.close();

        // verify if the instruction has been retrieved.
        if(instruction == null || instruction.length() <= 0) {
            instruction = null;
            SystemLogger.printError(adapter.getClass().getName() + ".instructionRequest(CacheData, String, int)", "Error, no data returned from request!");
        }

        // return the final instruction.
        return instruction;
    }

    /**
     * <class> instructionRequest(CacheData, String, int, Progression): This method will send the given CacheData request to
     *         a remote server and wait for a text based response.
     * @return instruction The response information of the request.
     * @param data The request data.
     * @param address The server address.
     * @param port The server port number.
     */
    public static String instructionRequest(CacheData data, String address, int port, Progression progression) {
        // prepare the return instruction string.
        String instruction = null;

        // create a new client adapter
        ClientAdapter adapter = new ClientAdapter(true);

        // connect to the server.
        if (!adapter.init(address, port)) {
            adapter.close();
            return null;
        }

        // send the request.
        boolean success = adapter.send(data, progression);
        if (!success) {
            adapter.close();
            return null;
        }

        // read the response.
        instruction = adapter.recieveInstruction();

        // close the adapter.
        adapter.close();

        // verify if the instruction has been retrieved.
        if(instruction == null || instruction.length() <= 0) {
            instruction = null;
            SystemLogger.printError(adapter.getClass().getName() + ".instructionRequest(CacheData, String, int)", "Error, no data returned from request!");
        }

        // return the final instruction.
        return instruction;
    }


    /**
     * Sends an echo request and reports whether the server answered.
     * @param host The server address.
     * @param port The server port number.
     * @return boolean
     */
    public static final boolean isConnected(String host, int port) {
        // send the echo request message
        DOMTag queryRoot = new DOMTag("http://www.garmeto.com", "EchoTest");
        queryRoot.appendTag("getTimestamp", "garmeto.server.instruction.EchoTest", "\n", true);
        ByteVector query = new ByteVector(1);
        query.setInstruction(queryRoot.toString().getBytes());
        String instruction = ClientAdapter.instructionRequest(query, host, port);

        // verify the instruction
        if(instruction != null && instruction.length() > 0) {
            return true;
        }
        return false;
    }


    /**
     * <class> rawRequest(CacheData, String, int): This method will send the given CacheData request to
     *         a remote server and wait for a raw based response.
     * @return response The response information of the request.
     * @param data The request data.
     * @param address The server address.
     * @param port The server port number.
     */
    public static CacheData rawRequest(CacheData data, String address, int port) {
        ClientAdapter adapter = new ClientAdapter(true);

        // connect to the server.
        if (!adapter.init(address, port)) {
            adapter.close();
            return null;
        }

        // send the request.
        boolean success = adapter.send(data);
        if (!success) {
            adapter.close();
            return null;
        }

        // read the response.
        CacheData response = adapter.recieveRaw();

        // close the adapter.
        adapter.close();

        // verify if the response has been retrieved.
        if(response == null || response.getSize() <= 0) {
            SystemLogger.printError(adapter.getClass().getName() + ".rawRequest(CacheData, String, int)", "Error, no data returned from request!");
            return null;
        }

        // return the final response.
        return response;
    }

    /**
     * recieveInstruction(): This method will read /instruction data from the
     *      server.
     * @return The server's response in /instruction data form.
     */
    public String recieveInstruction() {
        // verify the current protocol is instantiated.
        if(protocol != null) {
            try {
                // read the instruction.
                Socket key = protocol.listen();
                CacheData instructionData = protocol.read(key);
                String instruction = instructionData.getInstruction();
                if(instructionData != null)
                    instructionData.cleanup();
                // return the instruction.
                return instruction;
            } catch (Exception e) {
                SystemLogger.printException(e);
                return null;
            }
        }
        SystemLogger.printError(getClass().getName() + ".recieveInstruction()", "Transport failure, protocol is null.");
        return null;
    }


    /**
     * recieveRaw(): This method will read /raw data from the
     *      server.
     * @return The server's response in /raw data form.
     */
    public CacheData recieveRaw() {
        // verify the current protocol is instantiated.
        if(protocol != null) {
            try {
                // read the response.
                Socket key = protocol.listen();
                CacheData rawData = protocol.read(key);
                // return the response.
                return rawData;
            } catch (Exception e) {
                SystemLogger.printException(e);
                return null;
            }
        }
        SystemLogger.printError(getClass().getName() + ".recieveRaw()", "Transport failure, protocol is null.");
        return null;
    }


    /**
     * recieveSecure(): This method will read /secure data from the
     *      server.
     * @return The server's response in /secure data form.
     */
    public Object[] recieveSecure() {
        // verify the current protocol is instantiated.
        if(protocol != null) {
            try {
                // read the instruction.
                Socket key = protocol.listen();
                CacheData rawData = protocol.read(key);

                // GET THE INSTRUCTION
                String instruction = rawData.getInstruction();

                // read the data.
                byte[] data = new byte[(int)(rawData.getSize() - instruction.getBytes().length)];
                byte[] buffer = null;
                int place = 0;
                while((buffer = rawData.getAttachmentData()) != null) {
                    System.arraycopy(buffer, 0, data, place, buffer.length);
                    place += buffer.length;
                }

                // close the data.
                if(rawData != null)
                    rawData.cleanup();

                Object[] result = new Object[3];
                result[0] = instruction;
                result[1] = data;
                result[2] = protocol.getClientSocket().getInetAddress().getHostAddress();

                // return the instruction, signature data and server address.
                return result;
            } catch (Exception e) {
                SystemLogger.printException(e);
                return null;
            }
        }
        SystemLogger.printError(getClass().getName() + ".recieveSecure()", "Transport failure, protocol is null.");
        return null;
    }


    /**
     * send(CacheData): This method will send /data to the target server.
     * @return The sent indicator.
     * @param data The data to send.
     */
    public boolean send(CacheData data) {
        // verify the current protocol is instantiated.
        if(protocol != null) {
            // send the CacheData request.
            if (!protocol.send(data, protocol.listen())) {
                protocol.shutdown();
                SystemLogger.printError(getClass().getName() + ".send(CacheData)", "Transport failure, unable to send request.");
                protocol = null;
                return false;
            }
            data.cleanup();
            return true;
        }
        SystemLogger.printError(getClass().getName() + ".send(CacheData)", "Transport failure, protocol is null.");
        return false;
    }


    public boolean send(CacheData data, Progression progression) {
        // verify the current protocol is instantiated.
        if(protocol != null) {
            // send the CacheData request.
            if (!protocol.send(data, protocol.listen(), progression)) {
                protocol.shutdown();
                SystemLogger.printError(getClass().getName() + ".send(CacheData)", "Transport failure, unable to send request.");
                protocol = null;
                return false;
            }
            data.cleanup();
            return true;
        }
        SystemLogger.printError(getClass().getName() + ".send(CacheData)", "Transport failure, protocol is null.");
        return false;
    }


    /**
     * Sends the request and reads a response carrying the instruction, its signature data
     * and the server address.
     * @param data The request data.
     * @param address The server address.
     * @param port The server port number.
     * @return Object[]
     */
    public static Object[] verifiableInstructionRequest(CacheData data, String address, int port) {
        // create a new client adapter
        ClientAdapter adapter = new ClientAdapter(true);

        // connect to the server.
        if (!adapter.init(address, port)) {
            adapter.close();
            return null;
        }

        // send the request.
        boolean success = adapter.send(data);
        if (!success) {
            adapter.close();
            return null;
        }

        // read the response.
        Object[] response = adapter.recieveSecure();

        // close the adapter.
        adapter.close();

        // verify if the response has been retrieved.
        if(response != null && response.length > 1) {
            return response;
        }
        SystemLogger.printError(adapter.getClass().getName() + ".verifiableInstructionRequest(CacheData, String, int)", "Error, no data returned from request!");
        return null;
    }


}
