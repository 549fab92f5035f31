/*
 * An unchecked exception, so callers need not declare it, with the four usual constructors taking
 * a message, a cause, both or neither.
 */
package valrorel.eft.worldpay;

public class WorldPayAuthFailedException extends RuntimeException
{
  public WorldPayAuthFailedException()
  {
  }

  public WorldPayAuthFailedException(String message)
  {
    super(message);
  }

  public WorldPayAuthFailedException(String message, Throwable cause)
  {
    super(message, cause);
  }

  public WorldPayAuthFailedException(Throwable cause)
  {
    super(cause);
  }
}
