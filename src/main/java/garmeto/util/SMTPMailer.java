/*
 * Sends one HTML email over a plain SMTP conversation on a socket. init opens the connection and
 * checks the greeting and the HELO reply. send issues MAIL FROM, RCPT TO and DATA, then writes the
 * headers and body. close sends QUIT and closes the socket. The socket, reader and writer are
 * instance fields shared by these steps, so init must run first and close last. Each server reply
 * is read as one line, and any reply without the expected code, or end of stream, throws
 * UnknownHostException.
 */
package garmeto.util;

import garmeto.arch.core.ServerConstant;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.Timestamp;

public class SMTPMailer {
	private String server = "localhost";
	private int port = 25;
	
	private Socket socket;
	private BufferedReader in;
	private PrintWriter out;
	
	/**
	 * Reply prefix expected after MAIL FROM, RCPT TO and the end of data; the trailing space means
	 * a "250-" line does not match.
	 */
	private final String ack = "250 ";
	
	public SMTPMailer() {
	}
	
	/**
	 * A null or empty server, or a port of zero or less, keeps the defaults, so (null, 0) gives
	 * localhost:25.
	 */
	public SMTPMailer(String server, int port) {
		if (server != null && server.length() > 0)
			this.server = server;
		if (port > 0)
			this.port = port;
	}
	
	private void close() throws UnknownHostException, IOException {
		out.println("QUIT");
		String availability = in.readLine();
		
		// The socket is closed before the reply is checked, so the connection is released even
		// when the reply leads to an exception.
		socket.close();
		if (availability == null || availability.length() <= 0 || !availability.startsWith("221 "))
			throw new UnknownHostException("Unexpected reply from SMTP server, protocol=" +availability);
	}
	
	public int getPort() {
		return port;
	}
	
	public String getServer() {
		return server;
	}
	
	public static boolean isValidEmail(String email) {
		if (email == null)
			return false;
		email = email.trim();
		if (email.length() <= 0)
			return false;
		// Line breaks would inject extra SMTP commands
		if (email.indexOf('\r') != -1 || email.indexOf('\n') != -1)
			return false;
		
		int at1 = email.indexOf("@");
		int at2 = email.lastIndexOf("@");
		if (at1 <= 0)
			return false;
		// Only supports 1 at '@'
		if (at2 != at1)
			return false;
		
		String sub = email.substring(at1 +1);
		// Check validity of mailer host
		if (sub.indexOf(".") <= 0 || sub.endsWith(".") || sub.indexOf(" ") != -1)
			return false;
		return true;
	}
	
	private void init() throws UnknownHostException, IOException {
		socket = new Socket(server, port);
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        // Autoflush only acts inside println, so the override writes CR LF and flushes itself,
        // making each command reach the server before the following readLine waits for its reply.
        out = new PrintWriter(socket.getOutputStream(), true) {
			// SMTP ends each line with CR LF, whatever the platform's line separator
			public void println() {
				print("\r\n");
				flush();
			}
		};
		
        String availability = in.readLine();
		if (availability == null || availability.length() <= 0 || !availability.startsWith("220 "))
			throw new UnknownHostException("Unexpected reply from SMTP server, protocol=" +availability);
		
		// Basic handshaking to the server domain
		out.println("HELO app.example");
		availability = in.readLine();
		if (availability == null || availability.length() <= 0 || !availability.startsWith("250 "))
			throw new UnknownHostException("Unexpected reply from SMTP server, protocol=" +availability);
	}
	
	private void send(String recipient, String title, String message) throws UnknownHostException, IOException {
		out.println("MAIL FROM:<mymail@app.example>");
		String availability = in.readLine();
		if (availability == null || availability.length() <= 0 || !availability.startsWith(ack))
			throw new UnknownHostException("Unexpected reply from SMTP server, protocol=" +availability);
		
		out.println("RCPT TO:<" +recipient +">");
		availability = in.readLine();
		if (availability == null || availability.length() <= 0 || !availability.startsWith(ack))
			throw new UnknownHostException("Unexpected reply from SMTP server, protocol=" +availability);
		
		out.println("DATA");
		availability = in.readLine();
		if (availability == null || availability.length() <= 0 || !availability.startsWith("354 "))
			throw new UnknownHostException("Unexpected reply from SMTP server, protocol=" +availability);
		
		// Keep the subject on a single header line
		out.println("Subject: " +(title == null ? null : title.replaceAll("[\\r\\n]+", " ")));
		Timestamp time = new Timestamp(System.currentTimeMillis());
		out.println("Date: " +time.toString());
		out.println("MIME-Version: 1.0");
		out.println("Content-Type: text/html; charset=ISO-8859-1");
		// An empty line ends the header
		out.println();
		// Each line ends with CR LF, and a line starting with '.' gets another, so none ends the data
		out.println(message.replaceAll("\r?\n", "\r\n").replaceAll("(?m)^\\.", ".."));
		// A line holding only "." ends the data, and the server's 250 reply confirms it accepted
		// the message.
		out.println(".");
		availability = in.readLine();
		if (availability == null || availability.length() <= 0 || !availability.startsWith(ack))
			throw new UnknownHostException("Unexpected reply from SMTP server, protocol=" +availability);
	}
	
	// Easy access interface, disables setting of SMTP Server IP and Port
	public static boolean sendMail(String recipient, String title, String message) throws UnknownHostException, IOException {
		SMTPMailer mailer = new SMTPMailer(ServerConstant.SMTP_SERVER, ServerConstant.SMTP_PORT);
		// An invalid recipient returns false before any connection is made, while server failures
		// throw instead of returning false.
		if (isValidEmail(recipient)) {
			mailer.init();
			mailer.send(recipient, title, message);
			mailer.close();
			return true;
		}
		return false;
	}
	
	// This procedure is dependant on the SMTP Server IP and Port previously set
	public boolean mail(String recipient, String title, String message) throws Exception {
		if (isValidEmail(recipient)) {
			init();
			send(recipient, title, message);
			close();
			return true;
		}
		return false;
	}
	
	/**
	 * Sends one test mail through the default localhost:25, handing any exception to SystemLogger
	 * rather than rethrowing it.
	 */
	public static void main(String[] args) {
		SMTPMailer sm = new SMTPMailer();
		try {
			sm.init();
			sm.send("someone@mail.example", "SMTP Test mail", "<html><b>Hello</b>,<br>SMTP test mail was send!<br><hr><br>Mail completed.</html>");
			sm.close();
		}
		catch (Exception exp) {
			SystemLogger.printException(exp);
		}
	}
}
