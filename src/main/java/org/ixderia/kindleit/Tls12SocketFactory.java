/*
 * Wraps an SSLSocketFactory so that every socket from the five createSocket overloads passes
 * through enableTls12 before it is returned, while the cipher-suite queries go straight to the
 * wrapped factory. The only state is the final delegate, set once in the constructor.
 */
package org.ixderia.kindleit;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory and turns TLSv1.2 on in every socket it makes. The wrapped factory is
 * kept in a field named delegate, where OkHttp looks for it.
 */
public class Tls12SocketFactory extends SSLSocketFactory
{
	final SSLSocketFactory delegate;

	public Tls12SocketFactory(SSLSocketFactory base)
	{
		this.delegate = base;
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException
	{
		// This overload layers TLS over the already connected socket s; with autoClose true,
		// closing the returned socket also closes s.
		return enableTls12(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return enableTls12(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
	}

	// Adds TLSv1.2 to the protocols the socket already has enabled.
	private Socket enableTls12(Socket socket)
	{
		// Sockets that are not SSLSocket come back unchanged.
		if (socket instanceof SSLSocket)
		{
			SSLSocket ssl = (SSLSocket) socket;
			// Copied into an ArrayList because the list from Arrays.asList is fixed-size and add
			// on it would throw UnsupportedOperationException.
			List<String> protocols = new ArrayList<String>(Arrays.asList(ssl.getEnabledProtocols()));
			// The check keeps TLSv1.2 from being listed twice when the socket already enables it,
			// and the protocols already on stay on.
			if (!protocols.contains("TLSv1.2"))
				protocols.add("TLSv1.2");
			ssl.setEnabledProtocols(protocols.toArray(new String[0]));
		}
		return socket;
	}
}
