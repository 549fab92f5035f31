package valrorel.eft.worldpay;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import valrorel.eft.common.Utils;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSCard;
import valrorel.eft.interfaces.EPSCore_1_4;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WorldPayCore implements EPSCore_1_4, IRunnableSocketListener,
    IPropertyName, IPropertyDefault, IDialogueResponse
{
  private static final String LOCAL_HOST = "127.0.0.1";
  private static final String WORLDPAY_PROPERTIES = "worldpay.properties";
  private static final String LANGUAGE_FILE_PREFIX =
      File.separator + "properties" + File.separator + "JVTMessageBundle_";
  private static final String LANGUAGE_FILE_POSTFIX = ".properties";
  private static final String MERCHANT_PREFIX = "MERCHANT:";
  private static final String CUSTOMER_PREFIX = "CUSTOMER:";
  private static final String ONLINE = "ONLINE";
  private static final String OFFLINE = "OFFLINE";
  private static final String MANUAL = "MANUAL";
  private static final String STATUS = "Status";
  private static final String BUSY = "BUSY";
  private static final String SUPPRESS_CASHBACK = "suppress.cashback";
  private static final String SIGNATURE = "SIGNATURE";
  private static final BigDecimal PENNIES_IN_POUND = new BigDecimal(100);

  protected static final CoreLogger log = new CoreLogger(WorldPayCore.class, Main.CORE_NAME);

  private EPSWorldPayCoreProperties worldpayProperties;
  protected EPSHost host;

  private String yeseftFolder;
  private int requestPort;
  private int receiptPort;
  private int messagePort;
  private boolean performCardRangeLookup;
  private boolean embedCustomerReceipt;
  private boolean suppressMerchantReceipt;
  private boolean storeMerchantReceipt;
  private String language;
  private String signatureReprintPrompt;
  private String authPrompt;
  private String midText;
  private String telText;
  private int maxAuthCodeLength;
  private boolean disableCashbackPrompt;
  private boolean suppressCashbackPrompt;
  private String cashbackPrompt;
  private String cashbackAmountPrompt;
  private BigDecimal minCashback;
  private BigDecimal maxCashback;
  private int maxCashbackLength;
  private String cashbackOutOfRangeMessage;
  private String cnpPrompt;
  private boolean allowTokens;
  private boolean testMode;
  private int responseTimeout;
  private boolean printXReport;
  private boolean printZReport;
  private String xReportTitle;
  private String zReportTitle;
  private boolean notifySignaturePrint;
  private String currencySymbol;
  /** Hashtable of language specific key to translated value */
  Properties languageProperties = new Properties();

  private String addressPrompt;
  private String postcodePrompt;
  private boolean alphanumericAddress;
  private boolean useCardIssuerCode;
  private boolean checkPedConnection;
  private String pedDisconnectedMessage;

  /** requestSocket is member variable so that it may be closed by another thread. */
  private volatile ClientSocket requestSocket;
  private RunnableSocketConnector receiptSocketConnector;
  private RunnableSocketConnector statusSocketConnector;

  private volatile List<String> merchantReceipt = new CopyOnWriteArrayList<String>();
  private volatile List<String> customerReceipt = new CopyOnWriteArrayList<String>();
  private boolean accumulatingReceipt = false;
  private boolean accumulatingMerchantReceipt = true;

  private String pinpadSerialNumber = null;

  /**
   * Synchronises PED interaction between the status socket thread
   * and the response timer thread.
   */
  private Object deviceLock = new Object();

  /** This used for testing purposes only */
  private String lastPGTR = null;

  private volatile boolean processStatusRequests = true;

  public void abort()
  {
    log.info("received abort request - not supported");
    // cancellation not supported, so no action here
  }

  public EPSResult authorise(EPSRequest epsRequest)
  {
    log.info("received auth request");
    // reset receipt details
    clearDownReceipts();
    // Lines that arrive before any MERCHANT:/CUSTOMER: prefix go to the merchant list.
    accumulatingMerchantReceipt = true;
    processStatusRequests = true;

    // Reset on every transaction; processMiscData() turns it back on only when the request carries
    // suppress.cashback.
    suppressCashbackPrompt = false;

    // Starts as a failure with an empty card, so a disconnected PED or a communication error
    // returns an unsuccessful result.
    EPSResult epsResult = new EPSResult(false);
    epsResult.setCard(new EPSCard());
    try
    {
      if(isPedConnected(epsRequest))
      {
        String requestMessage = createRequestPayment(epsRequest);

        Message responseMessage = sendMessageGetResponse(requestMessage);

        // if we have a response from the core, we no longer need to process status requests
        processStatusRequests = false;

        createResponse(epsResult, responseMessage);

        if(suppressMerchantReceipt)
        {
          log.info("merchant receipt suppressed");
        }
        else
        {
          processMerchantReceipt(epsResult);
        }
        processCustomerReceipt(epsResult);
      }
      else
      {
        // report ped is unavailable and return not success to the POS
        host.display(pedDisconnectedMessage, true);
      }
    }
    catch (IOException e)
    {
      log.error("communication failed", e);
    }
    catch(WorldPayAuthFailedException e)
    {
      log.error("authorisation failed", e);
    }
    finally
    {
      // Always runs, including when createRequestPayment() throws a RuntimeException for an
      // unsupported action, which neither catch handles and which reaches the caller.
      closeSocket();
    }

    return epsResult;
  }

  private void processMerchantReceipt(EPSResult epsResult)
  {
    if(storeMerchantReceipt)
    {
      if(merchantReceipt == null || merchantReceipt.isEmpty())
      {
        log.info("No merchant receipt found");
      }
      else
      {
        // The stored merchant receipt goes back in the result instead of being printed.
        epsResult.setText(merchantReceipt.toArray(new String[merchantReceipt.size()]),
            new String[]{"Journal"});
      }
    }
    else
    {
      printReceipt(merchantReceipt);
    }
  }

  private void processCustomerReceipt(EPSResult epsResult)
  {
    if(embedCustomerReceipt)
    {
      // The customer text is appended after any merchant text already set on the result.
      epsResult.appendText(customerReceipt.toArray(new String[customerReceipt.size()]), null);
    }
    else
    {
      printReceipt(customerReceipt);
    }
  }

  /**
   * Clear down any existing merchant and customer receipt data
   */
  private void clearDownReceipts()
  {
    log.debug("clearing down receipts");
    try
    {
      merchantReceipt.clear();
      customerReceipt.clear();
    }
    catch(Exception e)
    {
      log.error(e.getMessage());
    }
  }

  /**
   * Closes the request socket, if open. May be called from another thread
   * to break out of a pending response wait.
   */
  public void closeSocket()
  {
    // Read once, since the request thread and the response timer thread may both close it.
    ClientSocket socket = requestSocket;
    if(socket != null)
    {
      log.info("closing request socket");
      try
      {
        // May run on the response timer thread while the request thread is blocked in receive().
        socket.close();
      }
      catch (IOException e)
      {
        /* No action needed - We are closing the socket, 
         * so we don't care about the IOException.
         */
      }
      finally
      {
        // Nulled even if close() throws. processDialogue() relies on null to mean no transaction
        // is waiting.
        requestSocket = null;
      }
    }
  }

  public DeviceResponse deviceAccess(DeviceRequest deviceRequest)
  {
    log.info("received device access request (not supported)");
    // not supported for this device
    return new DeviceResponse(true);
  }

  /**
   * @return false (cancellation is not supported)
   */
  public boolean getCapCancellation()
  {
    return false;
  }

  /**
   * @return false (manual PAN entry is not supported)
   */
  public boolean getCapManualPAN()
  {
    return false;
  }

  /**
   * @return false (reversal is not supported)
   */
  public boolean getCapReversal()
  {
    return false;
  }

  public String getId()
  {
    return Main.DESCRIPTION;
  }

  /**
   * Request money input up to the value of maxCashbackLength.
   *
   * @param prompt the prompt for the Pinpad
   *
   * @return amount. Null if user cancelled or deviceAccess not successful
   */
  public BigDecimal getMoneyInput(String prompt)
  {
    // Numeric entry with 2 decimal places, limited to maxCashbackLength characters (5 by default).
    DeviceRequest request = new DeviceRequest(6);
    request.setText(prompt);
    request.setDecimalPlaces(2);
    request.setMaxLength(maxCashbackLength);

    DeviceResponse result = host.deviceAccess(request);
    if(result.isSuccessful())
    {
      try
      {
        return result.getOperatorInputDecimal();
      }
      catch(Exception e)
      {
        // A value that cannot be read is logged and returned as null, which the cashback dialogue
        // shows as an error.
        log.error("Failed to extract cashback value from result", e);
      }
    }
    else
    {
      log.warn("Cashback input request was unsuccessful");
    }
    // failed to get cashback from result
    return null;
  }

  /**
   * If the transaction number is not unique between concurrent transactions,
   * this method should return a different reference.
   */
  public String getReference(EPSRequest epsRequest)
  {
    return String.valueOf(epsRequest.getTransactionNumber());
  }

  public void init(EPSHost epsHost, String[] args, EPSProperties epsProperties)
  {
    log.info(getId());
    host = epsHost;

    // File values are loaded first, then every key from the caller's properties overrides them.
    worldpayProperties = new EPSWorldPayCoreProperties(WORLDPAY_PROPERTIES);
    if(epsProperties != null)
    {
      log.debug("applying dynamic property overrides");
      Enumeration<?> propertyList = epsProperties.propertyNames();
      while(propertyList.hasMoreElements())
      {
        String property = (String) propertyList.nextElement();
        worldpayProperties.setProperty(property, epsProperties.getProperty(property));
      }
    }

    yeseftFolder = worldpayProperties.getProperty(YESEFT_FOLDER, DEFAULT_YESEFT_FOLDER);

    requestPort = worldpayProperties.getInteger(REQUEST_PORT, DEFAULT_REQUEST_PORT);
    receiptPort = worldpayProperties.getInteger(RECEIPT_PORT, DEFAULT_RECEIPT_PORT);
    messagePort = worldpayProperties.getInteger(MESSAGE_PORT, DEFAULT_MESSAGE_PORT);

    performCardRangeLookup =
      worldpayProperties.getBoolean(PERFORM_CARD_RANGE_LOOKUP, DEFAULT_PERFORM_CARD_RANGE_LOOKUP);
    useCardIssuerCode = worldpayProperties.getBoolean(USE_CARD_ISSUER_CODE, DEFAULT_USE_CARD_ISSUER_CODE);

    embedCustomerReceipt = worldpayProperties.getBoolean(EMBED_CUSTOMER_RECEIPT, DEFAULT_EMBED_CUSTOMER_RECEIPT);
    suppressMerchantReceipt = worldpayProperties.getBoolean(SUPPRESS_MERCHANT_RECEIPT, DEFAULT_SUPPRESS_MERCHANT_RECEIPT);
    storeMerchantReceipt = worldpayProperties.getBoolean(STORE_MERCHANT_RECEIPT, DEFAULT_STORE_MERCHANT_RECEIPT);

    language = worldpayProperties.getProperty(LANGUAGE, DEFAULT_LANGUAGE);

    signatureReprintPrompt = worldpayProperties.getProperty(SIGNATURE_REPRINT_PROMPT,
        DEFAULT_SIGNATURE_REPRINT_PROMPT);

    authPrompt = worldpayProperties.getProperty(AUTH_PROMPT, DEFAULT_AUTH_PROMPT);
    midText = worldpayProperties.getProperty(MID_TEXT, DEFAULT_MID_TEXT);
    telText = worldpayProperties.getProperty(TEL_TEXT, DEFAULT_TEL_TEXT);

    maxAuthCodeLength = worldpayProperties.getInteger(MAX_AUTH_CODE_LENGTH, DEFAULT_MAX_AUTH_CODE_LENGTH);

    disableCashbackPrompt = worldpayProperties.getBoolean(DISABLE_CASHBACK_PROMPT, DEFAULT_DISABLE_CASHBACK_PROMPT);
    cashbackPrompt = worldpayProperties.getProperty(CASHBACK_PROMPT, DEFAULT_CASHBACK_PROMPT);
    cashbackAmountPrompt = worldpayProperties.getProperty(CASHBACK_AMOUNT_PROMPT,
        DEFAULT_CASHBACK_AMOUNT_PROMPT);

    minCashback = worldpayProperties.getBigDecimal(MIN_CASHBACK, DEFAULT_MIN_CASHBACK);
    maxCashback = worldpayProperties.getBigDecimal(MAX_CASHBACK, DEFAULT_MAX_CASHBACK);
    maxCashbackLength = worldpayProperties.getInteger(MAX_CASHBACK_LENGTH, DEFAULT_MAX_CASHBACK_LENGTH);

    cnpPrompt = worldpayProperties.getProperty(CNP_PROMPT, DEFAULT_CNP_PROMPT);

    allowTokens = worldpayProperties.getBoolean(ALLOW_TOKENS, DEFAULT_ALLOW_TOKENS);
    testMode = worldpayProperties.getBoolean(TEST_MODE, DEFAULT_TEST_MODE);

    responseTimeout = worldpayProperties.getInteger(RESPONSE_TIMEOUT, DEFAULT_RESPONSE_TIMEOUT);

    printXReport = worldpayProperties.getBoolean(PRINT_X_REPORT, DEFAULT_PRINT_X_REPORT);
    printZReport = worldpayProperties.getBoolean(PRINT_Z_REPORT, DEFAULT_PRINT_Z_REPORT);
    xReportTitle = worldpayProperties.getProperty(X_REPORT_TITLE, DEFAULT_X_REPORT_TITLE);
    zReportTitle = worldpayProperties.getProperty(Z_REPORT_TITLE, DEFAULT_Z_REPORT_TITLE);

    notifySignaturePrint = worldpayProperties.getBoolean(NOTIFY_SIGNATURE_PRINT, DEFAULT_NOTIFY_SIGNATURE_PRINT);

    currencySymbol = worldpayProperties.getProperty(CURRENCY_SYMBOL, DEFAULT_CURRENCY_SYMBOL);

    addressPrompt = worldpayProperties.getProperty(ADDRESS_PROMPT, DEFAULT_ADDRESS_PROMPT);
    postcodePrompt = worldpayProperties.getProperty(POSTCODE_PROMPT, DEFAULT_POSTCODE_PROMPT);
    alphanumericAddress = worldpayProperties.getBoolean(ALPHANUMERIC_ADDRESS, DEFAULT_ALPHANUMERIC_ADDRESS);

    checkPedConnection = worldpayProperties.getBoolean(CHECK_PED_CONNECTION, DEFAULT_CHECK_PED_CONNECTION);
    pedDisconnectedMessage = worldpayProperties.getProperty(PED_DISCONNECTED_MESSAGE, DEFAULT_PED_DISCONNECTED_MESSAGE);

    // Built after the limits and currency symbol are read. With a minimum of 5, a maximum of 50
    // and "£", it reads "Cashback out of range, minimum £5, maximum £50".
    cashbackOutOfRangeMessage = new StringBuilder("Cashback out of range")
        .append(minCashback==null?"":", minimum " + currencySymbol + minCashback.toString())
        .append(maxCashback==null?"":", maximum " + currencySymbol + maxCashback.toString())
        .toString();
    log.info("cashbackOutOfRangeMessage=" + cashbackOutOfRangeMessage);

    // The translations are loaded before the socket threads start, because status messages are
    // translated as soon as they arrive.
    readLanguageFile();

    // socket type 1 = receipt socket
    receiptSocketConnector = new RunnableSocketConnector("Receipt", LOCAL_HOST,
        receiptPort, IRunnableSocket.RECEIPT, this);
    // Connectors start last, since their threads call notify(), which reads the fields set above.
    receiptSocketConnector.start();

    // socket type 2 = status/message socket
    statusSocketConnector = new RunnableSocketConnector("Status", LOCAL_HOST,
        messagePort, IRunnableSocket.STATUS, this);
    statusSocketConnector.start();
  }

  /**
   * Check that the PED is available to take a payment.
   * @param epsRequest the request being processed
   * @return true if the check is disabled or the PED reports it is connected
   */
  public boolean isPedConnected(EPSRequest epsRequest) throws IOException
  {
    boolean result = true;

    if(checkPedConnection)
    {
      log.info("checking PED connection status");
      Message message = new Message();
      message.addString(IRequest.TRANSACTION_REFERENCE, getReference(epsRequest));
      message.addInt(IRequest.TRANSACTION_TYPE, ITransType.CHECK_PINPAD_CONNECTION);
      message.addInt(IRequest.END_OF_MESSAGE_INDICATOR, 0);
      // get the response message
      Message responseMessage = sendMessageGetResponse(message.toUnmaskedString());
      // True only when field 3 of the reply is 45. An IOException reaches authorise(), which logs
      // it and returns failure.
      result = (responseMessage.getInt(IResponse.TRANSACTION_RESULT) == ITransResult.PINPAD_CONNECTED);
    }
    return result;
  }

  public EPSResult logoff()
  {
    log.info("received logoff request (no action needed)");
    // Not required for this implementation, therefore still successful
    return new EPSResult(true);
  }

  public EPSResult logon(String posID, String operatorID)
  {
    return logon(posID, null, operatorID);
  }

  public EPSResult logon(String argPosID, String argStoreID, String argOperatorID)
  {
    log.info("received logon request");
    EPSResult epsResult = new EPSResult(true);

    // Attempt to retrieve the pinpad serial number and store it
    epsResult.setDeviceID(getPinpadSerialNumber());

    return epsResult;
  }

  public void maintenance()
  {
    log.info("received maintenance request (not supported)");
    // do nothing - not supported
  }

  /**
   * Handles a message received on the receipt or status socket.
   * @param socket The socket the message arrived on
   * @param messageIn The received message
   * @return The reply to send back, or null if none
   */
  @Override
  public Message notify(IRunnableSocket socket, Message messageIn)
  {
    if(socket.getType() == IRunnableSocket.RECEIPT)
    {
      String line = messageIn.get(IReceipt.LINE);
      // A prefix switches which list gets this and all later lines, and the prefix is removed.
      // Unprefixed lines go to the list chosen last.
      if(line.startsWith(MERCHANT_PREFIX))
      {
        log.info("receiving merchant receipt");
        accumulatingMerchantReceipt = true;
        line = line.substring(MERCHANT_PREFIX.length());
      }
      else if(line.startsWith(CUSTOMER_PREFIX))
      {
        log.info("receiving customer receipt");
        accumulatingMerchantReceipt = false;
        line = line.substring(CUSTOMER_PREFIX.length());
      }
      if(accumulatingMerchantReceipt)
      {
        merchantReceipt.add(line);
      }
      else
      {
        customerReceipt.add(line);
      }
      // Read by doSignatureDialogue() to hold printing until the receipt is complete.
      accumulatingReceipt = socket.isMoreToRead();
      log.debug("more to read = " + accumulatingReceipt);
    }
    else if(socket.getType() == IRunnableSocket.STATUS)
    {
      // Text in field 0 is a display message; no text means a dialogue request.
      String text = messageIn.get(IStatus.INFO, false);
      if(processStatusRequests)
      {
        /*
         * Synchronise PED access so that PED communication in one thread
         * cannot be carried out at the same time as in another thread.
         */
        Message message;
        // The dialogue reply is built while holding the lock, so the response timer prompt waits
        // until the operator has finished.
        synchronized (deviceLock)
        {
          if(text != null)
          {
            text = translate(text);
            // append the second prompt area untranslated
            String data = messageIn.get(IStatus.DATA);

            // Field 1 is shown as it is after the translated field 0; a missing field 1 adds
            // nothing.
            host.display(text + ((data == null)? "" : data));
            message = null;
          }
          else
          {
            // process dialogue request
            message = processDialogue(messageIn);
          }
        }
        return message;
      }
      log.debug("We have the transaction response so ignoring status request: " + text);
    }
    else
    {
      // shouldn't get here
      log.error("notification from unrecognised socket on port " + socket.getPort());
    }
    return null;
  }

  @Override
  public void notifyStop(IRunnableSocket socket)
  {
    // take no action
  }

  public void posTransactionInProgress(boolean inProgress)
  {
    log.info("received sale " + (inProgress ? "start" : "end") + " notification");
    // Not required for this implementation - Do nothing
  }

  public void posTransactionInProgress(long transactionNumber)
  {
    log.info("received sale in progress notification for transaction " + transactionNumber);
    // Currently not required for this implementation
  }

  public EPSResult reconciliation(int messageType)
  {
    String reportNotRequired = "report not required";
    // Any non-zero message type is a day end (Z). Zero is an X report.
    boolean dayend = (messageType != 0);
    log.info("received reconciliation" + (dayend ? " with closure" : "") + " request");
    EPSResult epsResult = new EPSResult(false);
    boolean printReport = (dayend ? printZReport : printXReport);

    // An X report that is not printed needs no request to the PED. A day end always sends its
    // request, because it performs the closure even when the Z report is not printed.
    if(!dayend && !printReport)
    {
      log.info(reportNotRequired);
      epsResult.setSuccessful(true);
    }
    else
    {
      try
      {
        // create the request to send
        String requestMessage = createReportRequest(dayend);

        // get the response message
        Message responseMessage = sendMessageGetResponse(requestMessage);

        if(printReport)
        {
          // process the reply
          printReport(responseMessage, (dayend ? zReportTitle : xReportTitle));
        }
        else
        {
          log.info(reportNotRequired);
        }

        // printReport() logs and swallows its own errors, so a report that fails to parse still
        // gives a successful reconciliation.
        epsResult.setSuccessful(true);
      }
      catch (IOException e)
      {
        // log the exception
        log.error("communication failed", e);
      }
      catch (Exception e)
      {
        // log the exception
        log.error("error retrieving report", e);
        return epsResult;
      }
      finally
      {
        closeSocket();
      }
    }

    return epsResult;
  }

  public void shutdown()
  {
    log.info("received shutdown request");
    receiptSocketConnector.stop();
    statusSocketConnector.stop();
    closeSocket();
  }

  private void addMiscellaneousData(EPSResult result, String name, String value)
  {
    // Null and empty values are left out of the miscellaneous data.
    if(value == null || "".equals(value))
    {
      // don't add empty values
    }
    else
    {
      result.putMiscellaneousData(name, value);
    }
  }

  /**
   * Appends a report line of the form "name: value" for the given XML field.
   * @param field The XML field node
   * @param report The report being built
   */
  private void addReportField(Node field, StringBuilder report)
  {
    // The node must have a child; a node with none throws, which printReport() catches.
    String value = field.getFirstChild().getNodeValue();
    // The name is padded to 12 characters, so "FCR" gives "FCR         : value".
    String name = String.format("%-12s", field.getNodeName());         //left justified
    report.append(name).append(": ").append(value).append('\n');
  }

  private String createReportRequest(boolean dayend)
  {
    Message message = new Message();
    message.addInt(IRequest.TRANSACTION_REFERENCE, 0);
    // Type 37 for a day end, 36 otherwise.
    message.addInt(IRequest.TRANSACTION_TYPE, (dayend ? ITransType.Z_REPORT : ITransType.X_REPORT));
    message.addInt(IRequest.TRANSACTION_AMOUNT, 0);
    message.addInt(IRequest.END_OF_MESSAGE_INDICATOR, 0);
    return message.toUnmaskedString();
  }

  private String createRequestPayment(EPSRequest epsRequest)
  {
    log.info("creating payment request for WorldPay");
    // Only actions 1, 2, 3 and 5 are accepted. Any other action throws, which aborts authorise()
    // without a result.
    if(epsRequest.getAction() != 1
        && epsRequest.getAction() != 5
        && epsRequest.getAction() != 2
        && epsRequest.getAction() != 3)
    {
      throw new RuntimeException("Action " + epsRequest.getAction()
          + " is not supported by this core: " + epsRequest);
    }

    // Must run before any dialogue, because the cashback dialogue reads suppressCashbackPrompt
    // while the request is pending.
    processMiscData(epsRequest);

    Message message = new Message();
    message.addString(IRequest.TRANSACTION_REFERENCE, getReference(epsRequest));
    boolean refund = isRefund(epsRequest);
    boolean reversal = epsRequest.isReversal();

    // The reversal check comes before the refund check, so a reversal with a negative value is
    // still sent as type 3.
    if(reversal)
    {
      if(epsRequest.getCard() == null)
      {
        // A card is required here; getRequestPGTR() reads the card with no null check.
        throw new WorldPayAuthFailedException("missing card data in EPS request");
      }
      String pan = epsRequest.getCard().getPan();
      String expiryDate = epsRequest.getCard().getExpiryMMYY();
      String pgtr = getRequestPGTR(epsRequest);

      message.addInt(IRequest.TRANSACTION_TYPE, ITransType.CANCEL_TRANSACTION);
      message.addString(IRequest.PAN, replaceMaskingChar(pan,'*','X'));
      message.addString(IRequest.CARD_EXPIRY_DATE, expiryDate);
      // Pass the PGTR
      message.addString(IRequest.REQUEST_REFERENCE, pgtr);
    }
    else if(refund)
    {
      // check for token
      String token = null;
      if(epsRequest.getCard() != null)
      {
        token = epsRequest.getCard().getToken();
      }

      // if we have a token, use it, otherwise treat as new CNP trans
      if(token != null && allowTokens)
      {
        // retrieve an existing PGTR. look first in the request,
        // then in the card
        String pgtr = getRequestPGTR(epsRequest);

        // Only in test mode: the PGTR of the last response seen is reused when the request has
        // none.
        if(testMode && pgtr == null && lastPGTR != null)
        {
          // If we have no PGTR to use for a refund, use the last one we saw.
          // This makes testing easier
          pgtr = lastPGTR;
        }

        if(pgtr == null)
        {
          throw new WorldPayAuthFailedException("missing card transaction reference (PGTR) in EPS request");
        }

        // This is a token (CNP Refund)
        message.addInt(IRequest.TRANSACTION_TYPE, ITransType.REFUND_WITH_MERCHANT_SUBSCRIPTION_WALLET);
        // Pass the PGTR
        message.addString(IRequest.REQUEST_REFERENCE, pgtr);
        message.addString(IRequest.MERCHANT_SUBSCRIPTION_WALLET_REFERENCE, token);
      }
      else
      {
        // This is a new CNP transaction
        // Pass the CNP (Card Not Present) flag
        message.addInt(IRequest.CNP_INDICATOR, epsRequest.isCustomerNotPresent() ? 1 : 0);
        message.addInt(IRequest.TRANSACTION_TYPE, ITransType.RETURNS);
      }
    }
    else
    {
      // Pass the CNP (Card Not Present) flag
      message.addInt(IRequest.CNP_INDICATOR, epsRequest.isCustomerNotPresent() ? 1 : 0);
      // This is a normal auth
      message.addInt(IRequest.TRANSACTION_TYPE, ITransType.SALE);
    }

    // The amount is always sent as a positive value; the direction comes from the message type.
    // For example, -12.50 is sent as 12.5.
    message.addFloat(IRequest.TRANSACTION_AMOUNT, Math.abs(epsRequest.getValue().floatValue()));
    // version
    message.addInt(IRequest.END_OF_MESSAGE_INDICATOR, 0);

    return message.toUnmaskedString();
  }

  private void createResponse(EPSResult epsResult, Message message)
  {
    log.info("creating response to POS");

    // Approval comes from getApproved(): codes 1 to 3 are approved, while 4 and 5 still get an
    // ONLINE/OFFLINE status but are not.
    int result = message.getBigInteger(IResponse.TRANSACTION_RESULT).intValue();
    epsResult.setSuccessful(getApproved(result));

    /** Authorisation code received from host in authorisation response. */
    epsResult.setAuthorisationCode(message.get(IResponse.AUTHORISATION_CODE));
    /** Card acceptor terminal identification. This is the terminal ID. */
    epsResult.setTerminalID(message.get(IResponse.TID));
    /** Card acceptor identification code. This is the merchant ID. */
    epsResult.setMerchantID(message.get(IResponse.MID));
    /** Acquirer Reference Data. */
    epsResult.setAcquirerTransactionReference(message.get(IResponse.PGTR));
    epsResult.setDeviceID(getPinpadSerialNumber());
    setResultCardDetails(epsResult, message);

    // Add the status as additional miscellaneous data
    String status = getStatus(result);
    if (status != null){
      addMiscellaneousData(epsResult, STATUS, status);
    }

    // amount processed, in pennies
    BigDecimal totalAmount = message.getBigDecimal(IResponse.TOTAL_AMOUNT);
    if(totalAmount != null)
    {
      // Fields 38 and 39 are in pennies. Dividing by 100 always terminates, so divide() cannot
      // throw; for example, 1250 becomes 12.5.
      epsResult.setTender(totalAmount.divide(PENNIES_IN_POUND));
    }

    // cashback, in pennies
    BigDecimal cashback = message.getBigDecimal(IResponse.CASH_AMOUNT);
    if(cashback != null)
    {
      epsResult.setCashback(cashback.divide(PENNIES_IN_POUND));
    }

    // store the PGTR so we can use for repeat tests.
    lastPGTR = epsResult.getCard().getTransactionReference();
  }

  protected void setResultCardDetails(EPSResult epsResult, Message message)
  {
    // Replaces the card set in authorise(); empty fields in the response leave the matching card
    // values unset.
    epsResult.setCard(new EPSCard());

    String name = message.get(IResponse.APPLICATION_LABEL);
    if(!Utils.isNullOrEmpty(name))
    {
      epsResult.getCard().setName(name, !performCardRangeLookup);
    }

    String pan = message.get(IResponse.MASKED_PAN);
    if(!Utils.isNullOrEmpty(pan))
    {
      epsResult.getCard().setPan(pan);
    }

    String expDate = message.get(IResponse.CARD_EXPIRY_DATE);
    if(!Utils.isNullOrEmpty(expDate))
    {
      epsResult.getCard().setExpiryMMYY(expDate);
    }

    // Use hash to uniquely identify the card
    String hash = message.get(IResponse.SHA1_HASH_VALUE);
    if(!Utils.isNullOrEmpty(hash))
    {
      epsResult.getCard().setHash(hash);
    }

    // Token is a special identifier that allows us to process subsequent refunds
    // via card not present
    String token = message.get(IResponse.MERCHANT_SUBSCRIPTION_WALLET_REFERENCE);
    if(!Utils.isNullOrEmpty(token))
    {
      epsResult.getCard().setToken(token);
    }

    // Add the Payment Gateway Transaction Reference (PGTR), as this will be
    // required for subsequent reversal or refund transactions
    String transactionReference = message.get(IResponse.PGTR);
    if(!Utils.isNullOrEmpty(transactionReference))
    {
      epsResult.getCard().setTransactionReference(transactionReference);
    }

    // Use the card entry mode, so that refund/reverse transactions
    // know whether it is a CNP Transaction or not
    epsResult.getCard().setEntryMode(convertToEFTLinkEntryMode(message.get(IResponse.POS_ENTRY_MODE)));
  }

  private int convertToEFTLinkEntryMode(String entryMode)
  {
    if(Utils.isNullOrEmpty(entryMode) || !isNumeric(entryMode))
    {
      return 0;
    }

    // Only an all-digit string reaches here, and it is parsed as decimal. Digits beyond int range
    // still make parseInt throw. Codes not listed map to 0.
    switch(Integer.parseInt(entryMode))
    {
      case IPosEntryMode.KEYED_TRANSACTION:
      case IPosEntryMode.CNP_TRANSACTION:
        return 1;
      case IPosEntryMode.STRIPE_TRANSACTION:
        return 2;
      case IPosEntryMode.CHIP_TRANSACTION:
        return 3;
      case IPosEntryMode.CTL_CHIP_TRANSACTION:
      case IPosEntryMode.CTL_STRIPE_TRANSACTION:
      case IPosEntryMode.CTL_ON_DEVICE_TRANSACTION:
        return 4;
    }
    return 0;
  }

  protected boolean isNumeric(String value)
  {
    if(value == null)
    {
      return false;
    }
    if(!value.matches("\\d+"))
    {
      return false;
    }
    return true;
  }

  /*
   * Builds the request for the pinpad serial number (request type 26).
   */
  private String createTerminalIdRequest()
  {
    log.info("creating terminal ID request for WorldPay");
    Message message = new Message();
    message.addInt(IRequest.TRANSACTION_REFERENCE, 0);
    message.addInt(IRequest.TRANSACTION_TYPE, ITransType.GET_PINPAD_SERIAL_NUMBER);
    // version
    message.addInt(IRequest.END_OF_MESSAGE_INDICATOR, 0);

    return message.toUnmaskedString();
  }

  /**
   * Address / zip code dialogue.
   *
   * Field 3 of the request says which of "address" and "zipcode" are required.
   * The response holds 0 (success) or 1 (cancelled) in field 3,
   * the address in field 7 and the zip code in field 8.
   *
   * @param messageIn the dialogue message from the PED
   * @param messageOut the message to send response to the PED
   */
  private void doAddressZipCode(Message messageIn, Message messageOut)
  {
    // The match ignores case and uses contains, so a value naming both "address" and "zipcode"
    // asks for both.
    String requirements = messageIn.get(IStatusRequest.DIALOGUE_PROMPT).toLowerCase();
    boolean addressNeeded = requirements.contains("address");
    boolean postcodeNeeded = requirements.contains("zipcode");
    log.debug("address" + (addressNeeded ? " " : " not ") + "required");
    log.debug("zipcode" + (postcodeNeeded ? " " : " not ") + "required");

    String address = null;
    String postcode = null;

    if(addressNeeded)
    {
      // either use alpha numeric input, or just numeric input
      address = alphanumericAddress ? getStringInput(addressPrompt) : getNumberInput(addressPrompt);
    }
    else
    {
      address = "";
    }

    // The postcode is asked for only if address entry succeeded. A cancel on either blanks both
    // and replies 1.
    if(address != null)
    {
      if(postcodeNeeded)
      {
        // either use alpha numeric input, or just numeric input
        postcode = alphanumericAddress ? getStringInput(postcodePrompt) : getNumberInput(postcodePrompt);
      }
      else
      {
        postcode = "";
      }
    }
    else
    {
      postcode = "";
    }

    boolean success = ((address != null) && (postcode != null));
    if(!success)
    {
      address = "";
      postcode = "";
    }

    // populate the response
    messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE,
        (success ? IStatusResponse.ACCEPTED : IStatusResponse.REJECTED));
    messageOut.addString(IStatusRequest.ADDRESS, address);
    messageOut.addString(IStatusRequest.ZIP, postcode);
  }

  /**
   * Cashback dialogue.
   *
   * Unless cashback is disabled or suppressed, asks the operator whether cashback
   * is required and for the amount. The response holds 0 and the amount in field 5
   * if cashback was entered, otherwise 1 in field 3.
   *
   * @param messageOut the message to send response to the PED
   */
  private void doCashbackDialogue(Message messageOut)
  {
    BigDecimal cashback = null;
    log.debug("should we offer cashback");
    if(disableCashbackPrompt || suppressCashbackPrompt)
    {
      log.debug("Cashback is disabled/suppressed");
      try
      {
        // wait 2 secs
        Thread.sleep(2000);
      }
      catch (InterruptedException e)
      {
        log.debug("thread.exception: " + e);
      }
    }
    else
    {
      log.debug("offer Cashback");
      // Repeats the Yes/No question after an out-of-range amount. It ends on No, on a failed
      // input, or on an amount within range.
      while(true)
      {
        cashback = null;
        int response = getYesNoResponse(cashbackPrompt);
        if(response == YES_RESPONSE)
        {
          // Yes
          cashback = getMoneyInput(cashbackAmountPrompt);
          if(cashback == null)
          {
            // we have problem
            host.display("An error occurred processing cashback", true);
            break;
          }
          // check in range
          else if(isCashbackInRange(cashback))
          {
            // success
            break;
          }
          else
          {
            host.display(cashbackOutOfRangeMessage, true);
          }
        }
        else
        {
          break;
        }
      }
    }

    // A null amount (No, cancel or input error) replies 1 in field 3.
    if(cashback != null)
    {
      // send response to POS
      messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.ACCEPTED);
      // BigDecimal.toString keeps the entered scale, for example "10.00".
      messageOut.addString(IStatusResponse.CASHBACK_AMOUNT, cashback.toString());
    }
    else
    {
      // no cashback or cancel pressed
      messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.REJECTED);
    }
  }

  /**
   * Card not present confirmation dialogue.
   *
   * Field 3 of the request is shown after the CNP prompt. The response holds
   * 0 (confirmed) or 1 (cancelled) in field 3.
   *
   * @param messageIn the dialogue message from the PED
   * @param messageOut the message to send response to the PED
   */
  private void doCnpConfirmationDialogue(Message messageIn, Message messageOut)
  {
    String prompt = cnpPrompt + '\n' + messageIn.get(IStatusRequest.DIALOGUE_PROMPT);
    int response = getYesNoResponse(prompt);

    // Only answers 1 and 2 add field 3; any other answer sends the reply without it.
    switch(response)
    {
      case YES_RESPONSE:
        messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.ACCEPTED);
        break;
      case NO_RESPONSE:
        messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.REJECTED);
        break;
    }
  }

  /**
   * Fallback verification dialogue.
   *
   * Field 3 of the request is used as the prompt. The response holds
   * 0 (accepted) or 1 (cancelled) in field 3.
   *
   * @param messageIn the dialogue message from the PED
   * @param messageOut the message to send response to the PED
   */
  private void doFallbackDialogue(Message messageIn, Message messageOut)
  {
    String dialoguePrompt = messageIn.get(IStatusRequest.DIALOGUE_PROMPT);
    int response = getYesNoResponse(dialoguePrompt);

    // As in the CNP dialogue, answers other than 1 and 2 leave field 3 out.
    switch(response)
    {
      case YES_RESPONSE:
        messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.ACCEPTED);
        break;
      case NO_RESPONSE:
        messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.REJECTED);
        break;
    }
  }

  /**
   * Referral dialogue.
   *
   * The prompt is built from fields 3, 11 and 12 of the request. The response holds
   * 0 and the entered auth code in field 4, or 1 in field 3 if no code was entered.
   *
   * @param messageIn the referral message from the PED
   * @param messageOut the message to send response to the PED
   */
  private void doReferralDialogue(Message messageIn, Message messageOut)
  {
    String prompt = messageIn.get(IStatusRequest.DIALOGUE_PROMPT) + '\n'
        + midText + messageIn.get(IStatusRequest.MID) + '\n'
        + telText + messageIn.get(IStatusRequest.PHONE_NUMBERS) + '\n'
        + authPrompt;
    String authCode = null;
    boolean doInput = true;

    // Asks again until the code is only letters and digits (Character.isLetterOrDigit, which also
    // accepts non-ASCII letters) or the device request fails.
    while(doInput)
    {
      DeviceRequest request = new DeviceRequest(5);
      request.setText(prompt);
      request.setMaxLength(maxAuthCodeLength);
      DeviceResponse authResult = host.deviceAccess(request);
      if(authResult.isSuccessful())
      {
        authCode = authResult.getOperatorInput();
        boolean allValid = true;
        for(int i=0;i<authCode.length(); i++)
        {
          if(!Character.isLetterOrDigit(authCode.charAt(i)))
          {
            host.display("Please enter letters and numbers only.", true);
            allValid = false;
            break;
          }
        }

        if(allValid)
        {
          doInput = false;
        }
      }
      else
      {
        authCode = null;
        doInput = false;
      }
    }

    // An empty entry counts as a cancel and replies 1.
    if("".equals(authCode))
    {
      authCode = null;
    }

    if(authCode != null)
    {
      // make code uppercase
      authCode = authCode.toUpperCase();

      // return the given auth code
      messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.ACCEPTED);
      messageOut.addString(IStatusResponse.AUTH_CODE, authCode);
    }
    else
    {
      // no auth code entered, or cancel pressed
      messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.REJECTED);
    }
  }

  /**
   * Signature verification dialogue.
   *
   * Prints the merchant receipt, then asks the operator to verify the signature
   * using field 3 of the request as the prompt. The response holds
   * 0 (accepted) or 1 (not accepted) in field 3.
   *
   * @param messageIn the dialogue message from the PED
   * @param messageOut the message to send response to the PED
   */
  private void doSignatureDialogue(Message messageIn, Message messageOut)
  {
    // Print the receipt to ensure that it does
    // not slip out of alignment with signature confirmation.
    // Wait for all the receipt to arrive before printing
    // However - if we do not receive the receipt, we need to ensure
    // that we do not block forever!
    for(int i = 0; (accumulatingReceipt || merchantReceipt.isEmpty()) && i<4; i++)
    {
      log.info("delaying signature print - still accumulating receipt");
      // Wait 250ms for the receipt to arrive
      try
      {
        Thread.sleep(250);
      }
      catch (InterruptedException e)
      {
        // Ignore
      }
    }

    String dialoguePrompt = messageIn.get(IStatusRequest.DIALOGUE_PROMPT);

    String receipt = getReceiptAsString(merchantReceipt);

    printReceipt(receipt);
    // Cleared after printing so that authorise() finds the merchant list empty and does not print
    // or store the same receipt a second time.
    merchantReceipt.clear();

    boolean reprint = true;
    while(reprint)
    {
      int response = getYesNoResponse(dialoguePrompt);

      switch(response)
      {
        case YES_RESPONSE:
          // Yes
          messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.ACCEPTED);
          reprint = false;
          break;
        case NO_RESPONSE:
          // check if signature reprint prompt enabled
          if(signatureReprintPrompt != null && getYesNoResponse(signatureReprintPrompt) == YES_RESPONSE)
          {
            // Reprint
            printReceipt(receipt);
          }
          else
          {
            // No or Null - return failed
            messageOut.addInt(IStatusResponse.DIALOGUE_RESPONSE, IStatusResponse.REJECTED);
            reprint = false;
          }
          break;
        // An unexpected answer ends the loop with no field 3 in the reply.
        default:
          log.info("unexpected response " + response + " to signature verification prompt - abandoning dialogue");
          reprint = false;
          break;
      }
    }

    // notify that signature is printed
    if(notifySignaturePrint)
    {
      log.info("notifying signature print to POS");
      DeviceEvent deviceEvent = new DeviceEvent();
      deviceEvent.setEventType(SIGNATURE);
      host.deviceEvent(deviceEvent);
    }
  }

  /**
   * Check whether the transaction succeeded.
   * @param result The transaction result code
   * @return true if the transaction was approved
   */
  private boolean getApproved(int result)
  {
    // Codes 4, 5 and 42 have a status in getStatus() but are not approvals.
    return (result == ITransResult.APPROVED_ONLINE || result == ITransResult.APPROVED_OFFLINE
        || result == ITransResult.APPROVED_MANUAL);
  }

  private String getNumberInput(String prompt)
  {
    String input = null;

    // Same request type as getMoneyInput(), but with no decimal places or length limit, and the
    // input comes back as a string.
    DeviceRequest request = new DeviceRequest(6);
    request.setText(prompt);

    DeviceResponse result = host.deviceAccess(request);
    if(result.isSuccessful())
    {
      input = result.getOperatorInput();
    }

    return input;
  }

  /**
   * If we don't know the PED Serial number,
   * send a request to the PED to get it.
   * @return the PED Serial number
   */
  private String getPinpadSerialNumber()
  {
    // Cached once known. While it is still null, each call opens its own request connection,
    // including the one from createResponse() after the payment socket has closed.
    if(pinpadSerialNumber == null)
    {
      try
      {
        // Need to find our PED Serial Number
        log.info("retrieving pinpad serial number");

        // create the request to send
        String requestMessage = createTerminalIdRequest();

        // get the response message
        Message responseMessage = sendMessageGetResponse(requestMessage);

        // store the serial number
        pinpadSerialNumber = responseMessage.get(IResponse.PINPAD_SERIAL_NUMBER);
        // The serial number stays null if field 76 is absent or the request fails, so logon then
        // reports a null device ID.
        log.info("got pinpad serial number " + pinpadSerialNumber);
      }
      catch (IOException e)
      {
        log.error("communication failed", e);
      }
      finally
      {
        closeSocket();
      }
    }

    return pinpadSerialNumber;
  }

  private String getReceiptAsString(List<String> receipt)
  {
    StringBuilder buffer = new StringBuilder();
    for(int i=0; i<receipt.size(); i++)
    {
      buffer.append(receipt.get(i)).append('\n');
    }
    return buffer.toString();
  }

  /**
   * Get the Payment Gateway Transaction Reference (PGTR) for use in Reversals/Refunds
   * @param epsRequest the request being processed
   * @return the PGTR from the original transaction, otherwise from the card
   */
  private String getRequestPGTR(EPSRequest epsRequest)
  {
    String pgtr = null;
    if(epsRequest.getOriginalTransaction() != null)
    {
      pgtr = epsRequest.getOriginalTransaction().getAcquirerTransactionReference();
    }
    if(pgtr == null)
    {
      // Falls back to the card when there is no original transaction or it has no reference. The
      // card must be non-null here.
      pgtr = epsRequest.getCard().getTransactionReference();
    }
    return pgtr;
  }

  /**
   * This changes the status code into a
   * descriptive string that can be included in the response
   * @param result The transaction response value
   * @return The status string
   */
  private String getStatus(int result)
  {
    String status;
    switch(result)
    {
      case ITransResult.APPROVED_ONLINE:
      case ITransResult.DECLINED_ONLINE:
        // authorisation done online
        status = ONLINE;
        break;
      case ITransResult.APPROVED_OFFLINE:
      case ITransResult.DECLINED_OFFLINE:
        // authorisation done offline
        status = OFFLINE;
        break;
      case ITransResult.APPROVED_MANUAL:
        // Auth done, subject to manual verification
        status = MANUAL;
        break;
      case ITransResult.STATUS_BUSY:
        // pinpad is busy
        status = BUSY;
        break;
      default:
        // return null rather than an empty string
        status = null;
    }
    return status;
  }

  private String getStringInput(String prompt)
  {
    String input = null;

    DeviceRequest request = new DeviceRequest(5);
    request.setText(prompt);

    DeviceResponse result = host.deviceAccess(request);
    if(result.isSuccessful())
    {
      input = result.getOperatorInput();
    }

    return input;
  }

  private int getYesNoResponse(String prompt)
  {
    return host.getOperatorConfirmation(prompt);
  }

  /**
   * Since we can't validate cashback using the host,
   * we need to do this
   * @param cashback The amount to be tested
   * @return true if the cashback amount is within defined bounds
   */
  private boolean isCashbackInRange(BigDecimal cashback)
  {
    boolean inRange = true;
    if(cashback != null)
    {
      // Both bounds are inclusive, and a null bound means no limit on that side. A null amount
      // counts as in range; callers check for null first.
      if((minCashback != null) && (cashback.compareTo(minCashback) < 0))
      {
        inRange = false;
      }

      if((maxCashback != null) && (cashback.compareTo(maxCashback) > 0))
      {
        inRange = false;
      }
    }
    return inRange;
  }

  /**
   * Check if we are doing a refund
   * @param epsRequest the request being processed
   * @return True if this is a refund
   */
  private boolean isRefund(EPSRequest epsRequest)
  {
    // A negative value is a refund even when the action is not 2.
    return ((epsRequest.getValue().signum() < 0)
        || (epsRequest.getAction() == 2));
  }

  /**
   * Print the receipt from a list of receipt data
   * @param receipt The merchant or customer receipt list
   */
  private void printReceipt(List<String> receipt)
  {
    if(receipt == null || receipt.isEmpty())
    {
      log.debug("No receipt data to print");
    }
    else
    {
      printReceipt(getReceiptAsString(receipt));
    }
  }

  /**
   * Print the receipt from a string of receipt data
   * @param receiptAsString The merchant or customer receipt text
   */
  private void printReceipt(String receiptAsString)
  {
    if(Utils.isNullOrEmpty(receiptAsString))
    {
      log.debug("No receipt data to print");
    }
    else
    {
      host.print(receiptAsString);
    }
  }

  /**
   * Prints a report from the data in the response
   * @param message The message containing the report
   * @param title The report title
   */
  private void printReport(Message message, String title)
  {
    try
    {
      final String XMLString = message.get(IResponse.XML_REPORT);
      final StringBuilder report = new StringBuilder();

      final InputStream inputStream = new ByteArrayInputStream(XMLString.getBytes());
      final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // DOCTYPEs are refused and external entities turned off, so the report XML cannot pull in
      // outside content.
      dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
      dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

      final DocumentBuilder db = dbf.newDocumentBuilder();

      final Document document = db.parse(inputStream);

      final Element root = document.getDocumentElement();

      // The report is printed only when an FCR element exists. ReportDate must then exist too, or
      // addReportField throws and the report is logged as failed, not printed.
      final Node fcr = root.getElementsByTagName(IReport.FCR).item(0);
      if(fcr != null)
      {
        if(title.length() > 0)
        {
          // The default titles already end in a newline, so a blank line follows them.
          report.append(title).append('\n');
        }

        final Node reportDate = root.getElementsByTagName(IReport.REPORT_DATE).item(0);
        addReportField(fcr, report);
        addReportField(reportDate, report);
        report.append('\n');

        NodeList cardSchemes = root.getElementsByTagName(IReport.REPORT);
        for(int i = 0; i < cardSchemes.getLength(); i++)
        {
          NodeList schemeFields = cardSchemes.item(i).getChildNodes();
          for(int j = 0; j < schemeFields.getLength(); j++)
          {
            // White space between the fields is a text node, not a field.
            if(schemeFields.item(j).getNodeType() == Node.ELEMENT_NODE)
            {
              addReportField(schemeFields.item(j), report);
            }
          }
          report.append('\n');
        }

        host.print(report.toString());
      }
      else
      {
        log.info("no report to print");
      }
    }
    catch(Exception e)
    {
      log.error("failed to print XML report", e);
    }
  }

  /**
   * Dispatches a dialogue request from the PED to the matching dialogue method
   * and builds the reply.
   *
   *  @param messageIn The message containing the dialogue request details
   *  @return messageOut The reply to the PED, or null if no transaction is in progress
   */
  private Message processDialogue(Message messageIn)
  {
    log.info("processing dialogue request");
    int dialogueType = messageIn.getInt(IStatusRequest.DIALOGUE_TYPE);

    Message messageOut = new Message();
    // The reply repeats the dialogue type in field 2. Types 404 and 406 get only that and the end
    // marker.
    messageOut.addInt(IStatusResponse.DIALOGUE_TYPE, dialogueType);

    switch(dialogueType)
    {
      case IStatus.REFERRAL:
        // referral
        doReferralDialogue(messageIn, messageOut);
        break;

      case IStatus.SIGNATURE:
        // signature verification
        doSignatureDialogue(messageIn, messageOut);
        break;

      case IStatus.FALLBACK:
        // fallback verification
        doFallbackDialogue(messageIn, messageOut);
        break;

      case IStatus.CNP:
        // card not present confirmation
        doCnpConfirmationDialogue(messageIn, messageOut);
        break;

      case IStatus.DCC:
      case IStatus.GIFT_CARD_SECURITY_CODE:
        // do nothing
        break;

      case IStatus.CASHBACK:
        // cashback
        doCashbackDialogue(messageOut);
        break;

      case IStatus.ADDRESS_ZIP:
        // address / zip code
        doAddressZipCode(messageIn,messageOut);
        break;

      default:
        // Thrown inside notify() while holding deviceLock, so an unknown type never gets a reply.
        throw new RuntimeException("unknown dialogue type " + dialogueType);
    }
    messageOut.add(ClientSocket.END_MARKER);
    // requestSocket is nulled by closeSocket() once the transaction's wait is over, for example
    // after the response timer closes it. A dialogue that finishes after that gets no reply.
    if(requestSocket == null)
    {
      // Transaction no longer in progress so cannot send response
      log.info("transaction no longer in progress - no dialogue response will be sent");
      messageOut = null;
    }
    return messageOut;
  }

  /**
   * Translate the string using the language file, if a translation exists.
   */
  private String translate(String key)
  {
    String value = languageProperties.getProperty(key);
    // Keys with no translation are shown unchanged.
    return value == null ? key : value;
  }

  private void processMiscData(EPSRequest epsRequest)
  {
    log.debug("checking if suppress.cashback is present in miscellaneous data");
    if(epsRequest.getMiscellaneousData(SUPPRESS_CASHBACK) != null)
    {
      // Any value other than "true" (case ignored) turns suppression off.
      suppressCashbackPrompt = Boolean.parseBoolean(epsRequest.getMiscellaneousData(SUPPRESS_CASHBACK));
      log.debug("suppress.cashback=" + suppressCashbackPrompt);
    }
  }

  /**
   * Read the external language file if we have one
   */
  private void readLanguageFile()
  {
    log.info("reading translation file for " + language);

    // For example, folder "/opt/yeseft" and language "en_GB" give
    // "/opt/yeseft/properties/JVTMessageBundle_en_GB.properties" with "/" separators.
    String fileName = yeseftFolder + LANGUAGE_FILE_PREFIX + language + LANGUAGE_FILE_POSTFIX;

    FileInputStream fis = null;
    try
    {
      fis = new FileInputStream(fileName);
      languageProperties.load(fis);
    }
    catch(IOException e)
    {
      // A missing file leaves the translations empty, so translate() shows the keys as they are.
      log.error("Failed to read " + fileName, e);
    }
    finally
    {
      if(fis != null)
      {
        try
        {
          fis.close();
        }
        catch (IOException e)
        {
          log.error("Failed close input stream for "+fileName, e);
        }
      }
    }
  }

  private String replaceMaskingChar(String text, char oldMaskingChar, char newMaskingChar)
  {
    log.debug("checking for masking character to be replaced");
    // For example, "1234****5678" becomes "1234XXXX5678". The text must not be null.
    for(char ch:text.toCharArray())
    {
      if(ch == oldMaskingChar)
      {
        log.debug("masking character " + oldMaskingChar + " found. Replacing character with " + newMaskingChar);
        return text.replace(oldMaskingChar, newMaskingChar);
      }
    }
    log.debug("masking character not found in string");
    return text;
  }

  /**
   * Connect to the request socket, send the request and wait for the response.
   *
   * @param requestMessage The request message
   * @return responseMessage The response message
   */
  private Message sendMessageGetResponse(String requestMessage) throws IOException
  {
    Message responseMessage;
    ResponseTimer responseTimer = new ResponseTimer();

    try
    {
      // start the response timeout monitor
      responseTimer.start();

      log.info("connecting to " + LOCAL_HOST + ":" + requestPort);
      // Kept in a field, not a local, so the timer thread and processDialogue() can see it and
      // close it.
      requestSocket = new ClientSocket(LOCAL_HOST, requestPort);

      // send the request
      log.info("sending on port " + requestPort + ":\n" + requestMessage);
      requestSocket.send(requestMessage);

      // wait for response and process
      log.info("waiting for response message");
      responseMessage = requestSocket.receive();
    }
    finally
    {
      // stop the response timeout monitor
      responseTimer.stop();

      // close the request socket, if not already closed
      closeSocket();
    }

    // return the response
    return responseMessage;
  }

  /**
   * Used to raise a response timeout alert while a request
   * socket is open.
   */
  protected class ResponseTimer implements Runnable
  {
    public static final String RESPONSE_TIMER = "ResponseTimer";
    private static final String RESPONSE_TIMEOUT_PROMPT = "A timeout occurred waiting for the PED.\nKeep waiting?";
    private static final String YES = "Yes";
    private static final String NO = "No";
    private static final int RESPONSE_NONE = 0;
    private static final int RESPONSE_YES = 1;
    private static final int RESPONSE_NO = 2;

    private Thread thread = null;
    private boolean stopped = false;

    /**
     * This method waits for responseTimeout milliseconds,
     * then raises a timeout prompt, repeating after each further
     * timeout period until the user responds with 'No'
     * or stop() is called by the request thread.
     */
    @Override
    public void run()
    {
      while(!stopped)
      {
        try
        {
          // wait for the timeout period
          Thread.sleep(responseTimeout);

          // if we haven't exited by now, we must have timed out
          log.info(Thread.currentThread().getName() + " has timed out!");

          // prompt user to keep waiting...
          int response;
          // Uses the same lock as the status socket thread, so the keep-waiting prompt never
          // overlaps a display or dialogue already on the PED.
          synchronized (deviceLock)
          {
            response = host.getOperatorSelection(RESPONSE_TIMEOUT_PROMPT, new String[]{YES, NO});
          }
          // RESPONSE_NONE (no selection) is treated as No. Closing the request socket ends the
          // blocked receive() in the request thread.
          if(response == RESPONSE_NO || response == RESPONSE_NONE)
          {
            // User has pressed No!
            closeSocket();
            stopped =true;
          }
        }
        catch (InterruptedException e)
        {
          log.info(Thread.currentThread().getName() + " received interrupt");
        }
      }
      // Wipe the thread
      thread = null;
    }

    /**
     * Starts the timer thread if a timeout period is configured.
     */
    public void start()
    {
      // only start the timer if we have a valid timeout period
      if(responseTimeout > 0)
      {
        try
        {
          thread = new Thread(this);
          thread.setName(RESPONSE_TIMER);
          // Daemon thread, so a timer left waiting cannot keep the JVM alive.
          thread.setDaemon(true);

          log.info("starting " + thread.getName());
          thread.start();
        }
        catch (Exception e)
        {
          log.error("FAILED to start ResponseTimer!, " + e.getMessage(), e);
        }
      }
    }

    public void stop()
    {
      // read once: the timer thread nulls the field when it ends after a No
      Thread timerThread = thread;
      if(timerThread!=null)
      {
        log.info("stopping " + timerThread.getName());
        stopped = true;
        // wake the thread out of sleep()
        timerThread.interrupt();
      }
    }
  }
}
