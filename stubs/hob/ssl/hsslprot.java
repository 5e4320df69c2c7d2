/*
 * Stand-in for the vendor's SSL library, which SocketConnector loads by class name and which
 * cannot be had. It does the TLS with the JDK's own classes. HSSL_Init reads the configuration
 * (hclient.cfg, KEY=VALUE lines: PROTOCOL names the TLS protocol, e.g. TLSv1.2), opens the
 * certificate database (hclient.cdb, a key store made with keytool) with the given password and
 * trusts the certificates in it; hsslcsoc then opens its connections with that context.
 */
package hob.ssl;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.Properties;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class hsslprot
{
	static SSLContext context;

	/**
	 * Returns 0 when ready; 1 when the configuration names no known protocol, 2 when the database
	 * does not open with the password (a wrong password), 3 when its certificates cannot be used.
	 * The second password, the stash flag and the last two values are not needed here.
	 */
	public int HSSL_Init(byte[] cfg, int cfgLength, byte[] cdb, int cdbLength, byte[] password, int passwordLength,
			byte[] keyPassword, int keyPasswordLength, int stashFlag, int unusedA, int unusedB)
	{
		int result = 1;
		try {
			Properties config = new Properties();
			config.load(new ByteArrayInputStream(cfg, 0, cfgLength));
			SSLContext ssl = SSLContext.getInstance(config.getProperty("PROTOCOL"));
			result = 2;
			KeyStore database = KeyStore.getInstance(KeyStore.getDefaultType());
			database.load(new ByteArrayInputStream(cdb, 0, cdbLength), new String(password, 0, passwordLength).toCharArray());
			result = 3;
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(database);
			ssl.init(null, trust.getTrustManagers(), null);
			context = ssl;
			return 0;
		} catch (Exception e) {
			System.out.println("SSL init: " + e);
			return result;
		}
	}
}
