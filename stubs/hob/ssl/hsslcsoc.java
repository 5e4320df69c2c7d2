/*
 * Stand-in for the socket class of the vendor's SSL library (see hsslprot): a TLS connection to
 * the given host and port, made with the context of the last HSSL_Init, so the server's
 * certificate must be one of those in the certificate database.
 */
package hob.ssl;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import javax.net.ssl.SSLSocket;

public class hsslcsoc extends Socket
{
	SSLSocket ssl;

	public hsslcsoc(String host, int port) throws IOException
	{
		super(host, port);
		ssl = (SSLSocket) hsslprot.context.getSocketFactory().createSocket(this, host, port, false);
		try {
			ssl.startHandshake();
		} catch (IOException e) {
			super.close();
			throw e;
		}
	}

	// The TLS layer takes the plain streams while it is made (ssl still null); callers get its own,
	// whose available() also counts the bytes still encrypted, as the client polls it before reading.
	public InputStream getInputStream() throws IOException
	{
		if (ssl == null)
			return super.getInputStream();
		final InputStream encrypted = super.getInputStream();
		return new FilterInputStream(ssl.getInputStream()) {
			public int available() throws IOException
			{
				return Math.max(in.available(), encrypted.available());
			}
		};
	}

	public OutputStream getOutputStream() throws IOException
	{
		return ssl == null ? super.getOutputStream() : ssl.getOutputStream();
	}

	public synchronized void close() throws IOException
	{
		ssl.close();
		super.close();
	}
}
