/*
 * Keeps a RunnableSocket connected to one address, checking once a second on its own daemon
 * thread. When no socket exists it creates one, registers the caller's listener and itself, and
 * runs the socket on a separate daemon thread. When that socket ends, notifyStop clears the
 * reference and interrupts the sleep so that a new connection is tried at once. stop ends both
 * loops.
 */
package valrorel.eft.worldpay;

public class RunnableSocketConnector implements Runnable, IRunnableSocketListener
{
  private static final CoreLogger log = new CoreLogger(RunnableSocketConnector.class, Main.CORE_NAME);
  /**
   * Counts consecutive failed attempts so that a warning is logged only for the first failure and
   * then every fifth one, and is reset on success.
   */
  private int logCounter = 0;

  private String address;
  private int port;
  private int socketType;
  private IRunnableSocketListener listener;
  private String socketThreadName;
  private String connectorThreadName;
  private Thread connectorThread;
  private volatile boolean stopped = false;

  private volatile IRunnableSocket socket = null;

  public RunnableSocketConnector(String threadName, String address, int port, int socketType, IRunnableSocketListener listener)
  {
    this.socketThreadName = (threadName + "Socket");
    this.connectorThreadName = (threadName + "Connector");
    this.address = address;
    this.port = port;
    this.socketType = socketType;
    this.listener = listener;
  }

  public void run()
  {
    log.info("starting " + this.socketThreadName);

    while (!this.stopped)
    {
      if (this.socket == null)
      {
        try
        {
          this.socket = new RunnableSocket(this.address, this.port, this.socketType);
          this.socket.addListener(this.listener);
          // Registering itself is what makes the socket report its end back here through
          // notifyStop.
          this.socket.addListener(this);

          Thread thread = new Thread(this.socket);
          thread.setName(this.socketThreadName);
          thread.setDaemon(true);
          thread.start();

          this.logCounter = 0;
          log.info(this.socketThreadName + " started");
        }
        catch (Exception e)
        {
          if (this.logCounter++ % 5 == 0) {
            log.warn("failed to start " + this.socketThreadName + " (" + e.getMessage() + ") - will retry...");
          }
        }

      }

      try
      {
        Thread.sleep(1000L);
      }
      catch (InterruptedException e)
      {
        // An interrupt only cuts the sleep short, and the loop then checks the stop flag and the
        // socket again right away.
        log.info(this.connectorThreadName + " received interrupt");
      }
    }

    // stop() finds no socket while one is being opened, so a socket opened after it is stopped here.
    IRunnableSocket currentSocket = this.socket;
    if (currentSocket != null)
    {
      currentSocket.stop();
    }

    log.info(this.connectorThreadName + " has stopped");
  }

  /**
   * Returns true once the connector thread has started; run should not be called directly, because
   * notifyStop interrupts the thread set here.
   */
  public boolean start()
  {
    boolean result = false;

    try
    {
      this.connectorThread = new Thread(this);
      this.connectorThread.setName(this.connectorThreadName);
      this.connectorThread.setDaemon(true);

      log.info("starting " + this.connectorThreadName);

      this.connectorThread.start();

      result = true;
    }
    catch (Exception e)
    {
      log.error("FAILED to start " + this.connectorThreadName + "!, " + e.getMessage(), e);
    }

    return result;
  }

  public void stop()
  {
    log.info("stop called on " + this.connectorThreadName);
    this.stopped = true;
    // no socket is open while a connection attempt is being retried
    IRunnableSocket currentSocket = this.socket;
    if (currentSocket != null)
    {
      currentSocket.stop();
    }
  }

  public Message notify(IRunnableSocket socket, Message messageIn)
  {
    // Returns null, so the connector never supplies a reply.
    return null;
  }

  public void notifyStop(IRunnableSocket socket)
  {
    // Runs on the socket thread as that thread exits.
    this.socket = null;
    this.connectorThread.interrupt();
  }
}
