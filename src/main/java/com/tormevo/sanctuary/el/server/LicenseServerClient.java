/*
 * Keeps one socket connection to a license server, reached at a primary host and port with an
 * optional backup, and exchanges single requests and responses as modified-UTF strings.
 * sendRequest reconnects through connectWithFallback when a send fails, and connect reports its
 * progress to the attached Product through its license server status.
 */
package com.tormevo.sanctuary.el.server;

import com.tormevo.sanctuary.c8.Product;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * Sends Sanctuary requests to the license server and reads its responses.
 */

public class LicenseServerClient
{
  private Socket socket;
  private DataInputStream input;
  private DataOutputStream output;

  private String host;
  private int port;
  private String backupHost;
  private int backupPort;
  
  private String response;
  private boolean connected = false;
   
  private Product productInfo;
  /**
   * Returned by hostNameOf when no host name can be found.
   */
  public static final String DEFAULT_HOST = "0";

  public String getServerAddress()
  {
    // Yields host:port, or null while the host is unset or the port is not positive.
    return (host != null && port > 0) ? host + ":" + port : null;
  }
  
	public void reset()
	{
    // Drops the references without closing the socket or streams; closeConnection does the
    // closing.
    socket = null;
	  output = null;
	  input = null;
	  response = null;
	}

	public void setProductInfo(Product productInfo)
	{
		this.productInfo = productInfo;
	}
	
	public String getResponse() { return response; }
	public void setConnected(boolean connected) { this.connected = connected; }
	public boolean isConnected() { return connected; }
	
  public void setHost(String host)
  {
    // Trims the value, so a null host throws NullPointerException, whereas setBackup accepts null.
    this.host = host.trim();
  }

	public void setPort(int port)
  {
    this.port = port;
  }

	public void setBackup(String host, int port)
  {
    this.backupHost = host != null ? host.trim() : null;
	  this.backupPort= port;
	}
	
  /**
   * Returns 1 when no usable primary is set. Backup failures are renumbered, 4 to 18 and 11 to 17,
   * so callers can tell a failed backup from a failed primary; a primary failure with no backup
   * keeps its own code.
   */
  public int connectWithFallback()
  {
    int rc = 1;
    if (host != null && port > 0)
    {
      rc = connect(host, port);
      if (rc != 0 && (backupHost != null && backupHost.length() > 0) && backupPort > 0)
      {
        rc = connect(backupHost, backupPort);
      	switch (rc)
        {
        case 4:
          rc = 18;
          break;
        case 11:
          rc = 17;
          break;
        }      
      }
    }

		return rc;
  }
  /**
   * Connects to the Sanctuary License Server.
   */
	public int connect(String host, int port)
  {
    // Status 0 is set before each attempt and 1 only once the streams exist, so a failed attempt
    // leaves 0.
    if (productInfo != null)
      productInfo.setLserverStatus(0);
    
    // Any earlier socket is closed first; connected stays false afterwards because connect never
    // sets it.
    closeConnection();

    int rc = 0;
    try
    {
      InetAddress address = InetAddress.getByName(host);
      socket = new Socket(address, port);
      output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
      // Reads block at most 10 seconds; after that readUTF throws and sendRequest treats it as a
      // failed send.
      socket.setSoTimeout(10000);
      if (productInfo != null)
        productInfo.setLserverStatus(1);
    }
    catch (UnknownHostException uhe)
    {
      rc = 11; 
    }
    catch (Exception e)
    {
      rc = 4; 
    }
      
    return rc;
  }
  
  /**
   * Sends request to the server and receive response.
   */
  public int sendRequest(String request)
  {
    int rc = 0;
    // At most two sends: a failure or a missing socket sets 10 and triggers one reconnect, and the
    // second pass sends only if that reconnect returned 0, otherwise the reconnect's code is
    // returned. A success zeroes tries so the decrement ends the loop.
    for (int tries = 2; tries > 0; )
    {
      if (rc == 0)
      {
        if (socket == null)
        {
          rc = 10;
        }
        else
        {
          try
          {
            output.writeUTF(request);
            output.flush();
            response = input.readUTF();
            tries = 0;
          }
          catch (Exception e)
          {
            rc = 10; 
          }
        }
      }
      
      if (--tries > 0)
        rc = connectWithFallback();
    }

    return rc;
  }
  
	/**
   * Disconnects the connection to the Sanctuary License Server.
   */
  public void closeConnection()
  {
    connected = false;
    // Each shutdown and close step sits in its own try so that one failure does not abandon the
    // steps after it.
    if (socket == null) return;   
    try
    {
      socket.shutdownInput();
      socket.shutdownOutput() ; 
    }
    catch (Exception e) {}
    
    try
    {
      if (input != null)
      {
        input.close();
        input = null;
      }

      if (output != null)
      {
        output.close();
        output = null;
      }
    }
    catch (Exception e) {}
     
    try
    {
      socket.close();
      socket = null;
    }
    catch (Exception e) {}
  }

  public String hostNameOf(InetAddress address) {
    String hostName = null;
    try {
      hostName = ((address == null) ? InetAddress.getLocalHost() : address).getHostName();
    } catch (Exception e) {}

    // Keeps only the first label, so build1.corp.example becomes build1.
    if ((hostName == null) || (hostName.length() == 0)) {
      hostName = LicenseServerClient.DEFAULT_HOST;
    } else {
      int index = hostName.indexOf('.');
      if (index != -1) hostName = hostName.substring(0, index);
    }

    return hostName;
  }
}
