package unnamed;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

/**
 * Test helper: Debian's stunnel on a loopback port in front of a backend port, with a self-signed
 * certificate made by openssl and the matching certificate database made by keytool, all in the
 * given dir.
 */
class TlsTunnel
{
	static final String PASSWORD = "db-secret";
	final File dir;
	final int port;
	final Process process;

	TlsTunnel(File dir, int backendPort) throws Exception
	{
		this.dir = dir;
		certificate(dir, "server");
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		File conf = new File(dir, "stunnel.conf");
		Files.write(conf.toPath(), ("foreground = yes\npid =\n[tls]\naccept = 127.0.0.1:" + port
				+ "\nconnect = 127.0.0.1:" + backendPort + "\ncert = " + new File(dir, "server.pem")
				+ "\nkey = " + new File(dir, "server.key") + "\n").getBytes());
		process = new ProcessBuilder("stunnel", conf.getPath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "stunnel.log")).start();
		for (int i = 0;; i++) {
			try {
				new Socket(InetAddress.getLoopbackAddress(), port).close();
				return;
			} catch (IOException e) {
				if (i == 100 || !process.isAlive()) throw new IOException("stunnel not up, see " + dir, e);
				Thread.sleep(100);
			}
		}
	}

	/** Writes name.pem and name.key (self-signed, openssl) and name.cdb (keytool, PASSWORD) to dir. */
	static void certificate(File dir, String name) throws Exception
	{
		run(dir, "openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=localhost", "-days", "2",
				"-keyout", name + ".key", "-out", name + ".pem");
		run(dir, System.getProperty("java.home") + "/bin/keytool", "-importcert", "-noprompt", "-alias", name,
				"-file", name + ".pem", "-keystore", name + ".cdb", "-storetype", "PKCS12", "-storepass", PASSWORD);
	}

	static void run(File dir, String... command) throws Exception
	{
		Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File(dir, "tools.log"))).start();
		if (p.waitFor() != 0) throw new IOException(command[0] + " failed, see " + dir);
	}

	void stop() throws InterruptedException
	{
		process.destroy();
		process.waitFor();
	}
}
