/*
 * Reads messages from one address and port on its own thread, hands each one to the registered
 * listeners and writes back any reply they return. The constructor opens the socket, so a failure
 * to connect surfaces there. run then loops, reading with the receive call chosen by the socket
 * type, until stop is called or an I/O error occurs. On exit it closes the socket and tells every
 * listener through notifyStop, which lets an owner such as the connector open a replacement.
 */
package valrorel.eft.worldpay;

import java.io.IOException;
import java.util.ArrayList;

public class RunnableSocket implements IRunnableSocket
{
  private static final CoreLogger log = new CoreLogger(RunnableSocket.class, Main.CORE_NAME);

  private ClientSocket clientSocket;
  private String address;
  private int port;
  private String target;
  private ArrayList<IRunnableSocketListener> listeners = new ArrayList<>();
  private volatile boolean stopped = false;
  private int socketType = 0;
  private String threadName;

  public RunnableSocket(String address, int port, int socketType)
    throws IOException
  {
    this.address = address;
    this.port = port;
    this.socketType = socketType;
    this.target = (address + ":" + port);
    openSocket();
  }

  public void run()
  {
    // Saved so that stop, called from another thread, can log which thread it is ending.
    this.threadName = Thread.currentThread().getName();

    while (!this.stopped)
    {
      Message messageIn = null;
      try
      {
        switch (this.socketType)
        {
        case MESSAGE:
          messageIn = this.clientSocket.receive();
          break;
        case RECEIPT:
          messageIn = this.clientSocket.receiveReceiptLine();
          break;
        case STATUS:
          messageIn = this.clientSocket.receiveStatus();
        default:
          break;
        }

        String logMessage;
        if (messageIn != null)
        {
          logMessage = "received from " + this.target + " -\n" + messageIn;
        } else
        {
          logMessage = "received from " + this.target + " - NULL";
        }

        // Receipt lines are logged at debug and other types at info, and messageIn is rendered
        // with its masked toString.
        if (this.socketType == RECEIPT)
        {
          log.debug(logMessage);
        } else
        {
          log.info(logMessage);
        }
        Message messageOut = notify(messageIn);

        if (messageOut != null)
        {
          log.info("sending to " + this.target + " -\n" + messageOut);
          // The socket gets the unmasked text, while the log line above uses the masked form.
          this.clientSocket.send(messageOut.toUnmaskedString());
        }
      }
      catch (IOException e)
      {
        // After stop, the closed socket makes the blocked read fail, and this flag check keeps
        // that expected failure out of the error log.
        if (!this.stopped)
        {
          log.error("received IO error on socket for " + this.target, e);
          this.stopped = true;
        }
      }
      catch (Exception e)
      {
        // Other failures, including exceptions thrown by listeners, are logged and the loop
        // carries on reading.
        log.error("Non-comms related error on thread handling " + this.target, e);
      }
    }

    closeSocket();

    log.info(this.threadName + " has stopped");

    notifyStop();
  }
  
  private void openSocket()
    throws IOException
  {
    this.clientSocket = new ClientSocket(this.address, this.port);

    log.info(Thread.currentThread().getName() + " has opened its socket");
  }
  
  private void closeSocket()
  {
    if (this.clientSocket != null)
      try
      {
        this.clientSocket.close();
      }
      catch (IOException e)
      {
        // the socket is being discarded anyway
      }
      finally
      {
        this.clientSocket = null;
      }
  }

  public void stop()
  {
    log.info("stopping " + this.threadName);
    // The flag is set before closing so that run treats the resulting I/O error as a normal
    // shutdown.
    this.stopped = true;
    closeSocket();
  }

  public int getPort()
  {
    return this.port;
  }

  public String getAddress()
  {
    return this.address;
  }

  public String getTarget()
  {
    return this.target;
  }

  public int getType()
  {
    return this.socketType;
  }

  public void addListener(IRunnableSocketListener listener)
  {
    if (!this.listeners.contains(listener))
      this.listeners.add(listener);
  }

  public void removeListener(IRunnableSocketListener listener)
  {
    this.listeners.remove(listener);
  }

  public boolean isMoreToRead()
  {
    return this.clientSocket.isMoreToRead();
  }

  private Message notify(Message messageIn)
  {
    Message messageOut = null;
    // Every listener sees the message, and when several reply, the last non-null reply is the one
    // sent.
    for (IRunnableSocketListener listener : this.listeners)
    {
      Message message = listener.notify(this, messageIn);
      if (message != null) {
        messageOut = message;
      }
    }
    return messageOut;
  }

  private void notifyStop()
  {
    for (IRunnableSocketListener listener : this.listeners)
      listener.notifyStop(this);
  }
}
