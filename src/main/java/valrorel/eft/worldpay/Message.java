/*
 * Holds a message as an ordered list of "key=value" text lines keyed by integer field numbers.
 * Callers build it with the add methods and read fields back through get and its typed variants,
 * which find the first line whose key prefix matches. toUnmaskedString renders it for sending,
 * while toString renders a copy for logs with some values masked.
 */
package valrorel.eft.worldpay;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Vector;

import valrorel.eft.common.Utils;

public class Message
{
  private static final CoreLogger log = new CoreLogger(Message.class, Main.CORE_NAME);

  /**
   * Insertion order is kept and duplicate keys are allowed, but lookups only ever see the earliest
   * line for a key.
   */
  private Vector<String> lines = new Vector<>();

  public Message()
  {
  }

  public void addInt(int key, int value)
  {
    lines.add("" + key + '=' + value);
  }

  public void addFloat(int key, float value)
  {
    lines.add("" + key + '=' + value);
  }

  public void addLong(int key, long value)
  {
    lines.add("" + key + '=' + value);
  }

  public void addString(int key, String value)
  {
    lines.add("" + key + '=' + value);
  }

  public void add(String keyValuePair)
  {
    lines.add(keyValuePair);
  }

  public String get(int key, boolean logAbsence)
  {
    String result = null;

    // The '=' in the prefix stops key 7 from matching a line for key 17 or 70, so for the line
    // "12=abc", key 12 yields "abc".
    String prefix = "" + key + '=';

    for (int i = 0; i < lines.size(); i++)
    {
      if (lines.get(i).startsWith(prefix))
      {
        result = lines.get(i).substring(prefix.length());
        break;
      }
    }

    if ((result == null) && (logAbsence))
    {
      log.info("Field " + key + " is not present in the message");
    }

    return result;
  }

  public String get(int key)
  {
    return get(key, true);
  }

  public boolean hasKey(int key)
  {
    return get(key, false) != null;
  }

  /**
   * An absent field gives null, which Integer.parseInt rejects with a NumberFormatException, so
   * callers should check hasKey first.
   */
  public int getInt(int key)
  {
    return Integer.parseInt(get(key));
  }

  /**
   * Returns null both when the field is absent and when its trimmed text does not parse, so only
   * hasKey can tell the two cases apart.
   */
  public BigInteger getBigInteger(int key)
  {
    BigInteger result = null;

    String value = get(key);

    if (value != null)
    {
      try
      {
        result = new BigInteger(value.trim());
      }
      catch (Exception e)
      {
        log.warn("Failed to convert " + value + " to a BigInteger (" + key + "=" + value + ")");
      }
    }

    return result;
  }

  public BigDecimal getBigDecimal(int key)
  {
    BigDecimal result = null;

    String value = get(key);

    if (value != null)
    {
      try
      {
        result = new BigDecimal(value.trim());
      }
      catch (Exception e)
      {
        log.warn("Failed to convert " + value + " to a BigDecimal (" + key + "=" + value + ")");
      }
    }

    return result;
  }

  public String toString()
  {
    StringBuilder buffer = new StringBuilder(256);

    for (int i = 0; i < lines.size(); i++)
    {
      String line = lines.get(i);

      if (line.contains("7") || line.contains("8") || line.contains("12"))
      {
        int indexOfEqual = line.indexOf('=');

        String value = line.substring(indexOfEqual + 1);

        line = line.substring(0, indexOfEqual + 1) + Utils.maskString(value, '*', 0);
      }

      buffer.append(line);

      if (i < lines.size() - 1)
      {
        buffer.append('\n');
      }
    }

    return buffer.toString();
  }

  public String toUnmaskedString()
  {
    StringBuilder buffer = new StringBuilder(256);

    for (int i = 0; i < lines.size(); i++)
    {
      buffer.append(lines.get(i));

      if (i < lines.size() - 1)
      {
        buffer.append('\n');
      }
    }

    return buffer.toString();
  }
}
