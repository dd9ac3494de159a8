package garmeto.security;

import garmeto.ResourceLocater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * Checks data signed by the Garmeto server against the server's certificate.
 */
public class Verifier
{
	private Certificate cert;

	/**
	 * @param certFile the X.509 certificate, a file or else a class-path resource
	 */
	public Verifier(String certFile) throws Exception
	{
		InputStream in;

		if(new File(certFile).isFile())
		{
			in = new FileInputStream(certFile);
		}
		else
		{
			URL url = ResourceLocater.getJarURL(certFile);

			if(url == null)
			{
				throw new FileNotFoundException("Certificate not found: " + certFile);
			}

			in = url.openStream();
		}

		try
		{
			cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * @return true if signature is the server's signature of data
	 */
	public boolean verify(String data, byte[] signature) throws Exception
	{
		// SHA256withRSA for the server's RSA key, SHA256withDSA for a DSA key
		Signature s = Signature.getInstance("SHA256with" + cert.getPublicKey().getAlgorithm());
		s.initVerify(cert);
		s.update(data.getBytes());

		return s.verify(signature);
	}
}
