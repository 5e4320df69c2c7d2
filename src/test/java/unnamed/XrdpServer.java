package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

/**
 * Test helper: Debian's xrdp (standard RDP security, the 512-bit key of /etc/xrdp/rsakeys.ini)
 * on a free loopback port, with an ini file and a log of its own in a temp dir. The lines given
 * go into [Globals], e.g. "crypt_level=high". Stop it with close().
 */
public class XrdpServer implements AutoCloseable
{
	public final File dir;
	public final int port;
	final Process process;

	public XrdpServer(String... globals) throws Exception
	{
		dir = Files.createTempDirectory("xrdp").toFile();
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		StringBuilder ini = new StringBuilder("[Globals]\nini_version=1\nfork=false\nsecurity_layer=rdp\n");
		for (String line : globals)
			ini.append(line).append('\n');
		ini.append("[Logging]\nLogFile=").append(new File(dir, "xrdp.log"))
				.append("\nLogLevel=DEBUG\nEnableSyslog=false\n[Channels]\n")
				.append("[Xorg]\nname=Xorg\nlib=libxup.so\nusername=ask\npassword=ask\nip=127.0.0.1\nport=-1\ncode=20\n");
		File file = new File(dir, "xrdp.ini");
		Files.write(file.toPath(), ini.toString().getBytes());
		new File("/run/xrdp/sockdir").mkdirs();
		// "tcp://.:N" listens on 127.0.0.1 only
		process = new ProcessBuilder("xrdp", "--nodaemon", "--port", "tcp://.:" + port, "--config", file.getPath())
				.redirectErrorStream(true).redirectOutput(new File(dir, "stdout")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy)); // also when a test times out
		for (int i = 0; !log().contains("listening to port"); i++) {
			if (i == 100 || !process.isAlive())
				throw new IOException("xrdp not up, see " + dir);
			Thread.sleep(100);
		}
	}

	public String log() throws IOException
	{
		File log = new File(dir, "xrdp.log");
		return log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
	}

	public void close() throws InterruptedException
	{
		process.destroy();
		if (!process.waitFor(5, java.util.concurrent.TimeUnit.SECONDS))
			process.destroyForcibly().waitFor();
	}
}
