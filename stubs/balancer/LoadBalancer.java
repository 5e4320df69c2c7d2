/*
 * Stand-in for the vendor's load-balancing service, which answers the client's discovery
 * requests (unnamed.ConnectionTask) on UDP port 4095. It is not part of the client. Each request
 * that starts with ConnectionTask.requestPacket is answered with ConnectionTask.responsePrefix and
 * the option blocks the client reads: 0, the load (open connections to the advertised RDP port,
 * counted in /proc/net/tcp and /proc/net/tcp6); 1, how many sessions the user named in the
 * request's user block has here; 16, 17, 32, 33, the RDP, RDP-over-SSL, ICA and ICA-over-SSL
 * ports, each only when given.
 *
 * Usage: java balancer.LoadBalancer [address=ADDRESS] [rdp=PORT] [rdpssl=PORT] [ica=PORT]
 *        [icassl=PORT] [session=USER ...]
 * Without an address it takes all addresses (with address reuse, so that several answer a
 * broadcast); "session" names a user who has a session on this server.
 */
package balancer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Vector;

import unnamed.ConnectionTask;

public class LoadBalancer implements Runnable
{
	public static final String[] portNames = {"rdp", "rdpssl", "ica", "icassl"};
	public static final int[] portOptions = {16, 17, 32, 33};

	public DatagramSocket socket;
	public int[] ports = new int[4];
	public Vector sessions = new Vector();

	public LoadBalancer(String[] args) throws IOException
	{
		String address = null;
		for (int i = 0; i < args.length; i++) {
			int pos = args[i].indexOf('=');
			String name = args[i].substring(0, pos);
			String value = args[i].substring(pos + 1);
			if (name.equals("address"))
				address = value;
			else if (name.equals("session"))
				sessions.addElement(value);
			else
				for (int n = 0; n < portNames.length; n++)
					if (name.equals(portNames[n]))
						ports[n] = Integer.parseInt(value);
		}
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(address == null ? new InetSocketAddress(4095) : new InetSocketAddress(address, 4095));
		System.out.println("Load balancer on " + socket.getLocalSocketAddress());
		new Thread(this).start();
	}

	public static void main(String[] args) throws IOException
	{
		new LoadBalancer(args);
	}

	public void close()
	{
		socket.close();
	}

	public void run()
	{
		byte[] request = new byte[1536];
		DatagramPacket packet = new DatagramPacket(request, request.length);
		try {
			while (true) {
				packet.setLength(request.length);
				socket.receive(packet);
				byte[] reply = answer(request, packet.getLength());
				if (reply != null)
					socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			}
		} catch (IOException e) {
			// the socket was closed
		}
	}

	public byte[] answer(byte[] request, int length) throws IOException
	{
		int header = ConnectionTask.requestPacket.length;
		if (length < header)
			return null;
		for (int i = 0; i < header; i++)
			if (request[i] != ConnectionTask.requestPacket[i])
				return null;

		// user block: length, type 1, user ID and 0, then the domain and 0 when there is one
		int count = 0;
		if (length > header + 2 && request[header + 1] == 1) {
			int end = header + 2;
			while (end < length && request[end] != 0)
				end++;
			String user = new String(request, header + 2, end - header - 2);
			for (int i = 0; i < sessions.size(); i++)
				if (user.equals(sessions.elementAt(i)))
					count++;
		}

		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		reply.write(ConnectionTask.responsePrefix);
		int load = countConnections(ports[0]);
		reply.write(new byte[] {4, 0, (byte) (load >> 8), (byte) load});
		reply.write(new byte[] {8, 1, (byte) (count >> 8), (byte) count, 0, 0, 0, 0});
		for (int n = 0; n < ports.length; n++)
			if (ports[n] != 0)
				reply.write(new byte[] {4, (byte) portOptions[n], (byte) (ports[n] >> 8), (byte) ports[n]});
		return reply.toByteArray();
	}

	/**
	 * Established connections whose local port is the given one, from the system's socket tables
	 * (fields: number, local address:port and remote address:port in hex, state; 01 is established).
	 */
	public int countConnections(int port) throws IOException
	{
		int count = 0;
		String[] tables = {"/proc/net/tcp", "/proc/net/tcp6"};
		for (int t = 0; t < tables.length; t++) {
			if (!new File(tables[t]).exists())
				continue;
			BufferedReader in = new BufferedReader(new FileReader(tables[t]));
			String line = in.readLine();
			while ((line = in.readLine()) != null) {
				String[] fields = line.trim().split("\\s+");
				String local = fields[1];
				if (fields[3].equals("01") && Integer.parseInt(local.substring(local.indexOf(':') + 1), 16) == port)
					count++;
			}
			in.close();
		}
		return count;
	}
}
