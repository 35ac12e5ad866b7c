package demo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

import jp.co.qualaza.genji.ELGenji;

/**
 * Prints a line for each pull-out and plug-in of the dongle. The native side sends the number of
 * dongles present, as ASCII digits, to the UDP port registered here.
 */
public class DevChangeThread extends Thread {

	DatagramSocket sock;

	DevChangeThread(){
		try {
			// Port 0 lets the system pick a free port, and loopback binding means only senders on
			// this machine can reach it.
			sock = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Registration has to come after binding, since only then is the chosen port number known.
		ELGenji.RegisterGenjiCallbackPort(sock.getLocalPort());
	}

	public void run() {

		byte[] buf = new byte[16];

		try {
			while( true ) {

				DatagramPacket p = new DatagramPacket(buf, buf.length);
				sock.receive(p);

				// The payload must be ASCII digits; trim drops surrounding whitespace. Datagrams
				// longer than 16 bytes are cut to the buffer.
				int cnt = Integer.parseInt(new String(buf, 0, p.getLength(), StandardCharsets.US_ASCII).trim());

				// A count of zero or less means no dongle is left.
				if( cnt < 1 ) {
					System.out.println("\nGenjiが抜かれました");
				}else {
					System.out.println("\nGenjiが挿されました:" + cnt);
				}
			}
		} catch (IOException e) {
			// close() ends the wait
		}
	}

	public void close() {
		sock.close();
	}
}
