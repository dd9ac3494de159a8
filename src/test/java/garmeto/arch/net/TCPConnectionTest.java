/*
 * Sends one request and one answer over a loopback pair of TCPConnection objects and checks that
 * the instruction and every attachment byte come back unchanged in both directions. The server
 * side runs on a CompletableFuture thread. It accepts one socket, reads the request and answers on
 * that same socket, while the test thread plays the client. The attachments are seeded random
 * arrays: a 20000-byte block and a 5-byte block go out, and a 30000-byte reply comes back.
 */
package garmeto.arch.net;

import static org.junit.jupiter.api.Assertions.*;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.FileConstant;
import garmeto.util.ByteVector;
import garmeto.util.FileCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class TCPConnectionTest
{
	/**
	 * Returns n pseudo-random bytes; a fixed seed gives the same array on every run, so a mismatch
	 * can be reproduced.
	 */
	private static byte[] bytes(int n, long seed)
	{
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	/**
	 * Joins all attachment data of a received CacheData in order: after reset, getAttachmentData
	 * is called until it yields null, and each block is appended to one array.
	 */
	private static byte[] attachments(CacheData data)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		data.reset();
		for(byte[] b; (b = data.getAttachmentData()) != null; )
		{
			out.writeBytes(b);
		}
		return out.toByteArray();
	}

	@Test
	void requestAndAnswerComeBackWhole() throws Exception
	{
		byte[] a1 = bytes(20000, 1), a2 = bytes(5, 2), reply = bytes(30000, 3);

		ByteVector request = new ByteVector();
		request.setInstruction("<Gallery><upload/></Gallery>".getBytes());
		request.addAttachmentData(a1);
		request.addAttachmentData(a2);

		// The answer is a FileCache kept under the cache folder, so that folder is made before the
		// cache is built.
		new File(FileConstant.CACHE_DIR).mkdirs();
		FileCache answer = new FileCache(FileConstant.CACHE_DIR);
		answer.setInstruction("<Response><MetaFile/></Response>".getBytes());
		answer.addAttachmentData(reply);

		// Port 0 lets the system pick a free port, which the client then reads back from
		// serverSocket.
		TCPConnection server = new TCPConnection(0);
		assertTrue(server.init());
		int port = server.serverSocket.getLocalPort();

		// The server must run apart from the test thread, because listen waits for the client to
		// connect. Any failure is wrapped unchecked so that received.get fails with it.
		CompletableFuture<CacheData> received = CompletableFuture.supplyAsync(() -> {
			try
			{
				Socket s = server.listen();
				CacheData got = server.read(s);
				server.send(answer, s);
				return got;
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		});

		TCPConnection client = new TCPConnection("localhost", port, false);
		assertTrue(client.init());
		assertTrue(client.send(request, client.listen()));
		// The client reads the reply before received.get, so both directions are finished before
		// either side is shut down.
		CacheData back = client.read(client.listen());
		CacheData got = received.get();
		client.shutdown();
		server.shutdown();

		assertEquals("<Gallery><upload/></Gallery>", got.getInstruction());
		byte[] sent = new byte[a1.length + a2.length];
		System.arraycopy(a1, 0, sent, 0, a1.length);
		System.arraycopy(a2, 0, sent, a1.length, a2.length);
		// The two request attachments are compared as one 20005-byte array, joined in the order
		// they were added.
		assertArrayEquals(sent, attachments(got));

		assertEquals("<Response><MetaFile/></Response>", back.getInstruction());
		assertArrayEquals(reply, attachments(back));
		answer.cleanup();
	}
}
