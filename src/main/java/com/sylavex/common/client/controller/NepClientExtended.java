/*
 * Sends transaction, reconciliation, notification and password requests to a web server and
 * reports each outcome through UI callbacks. Requests enter pendingRequests through the
 * synchronized public methods, which wake a thread waiting on this instance. The processing
 * methods then build XPDE requests with XpdeRequestFactory, call the server through a NepWebClient
 * and convert the answers. Transaction and reconciliation queries parse response rows into model
 * objects, and a query for one object adds a second call that fetches its tickets or report. Get
 * and notification processing share the lazily built nepwebClient field, while the two password
 * flows build a local client on each call. Data results go to callback2, password results go to
 * callback.loginEnded, and progress messages and prompts go to callback.postUIRequest.
 */
package com.sylavex.common.client.controller;

import android.content.Context;

import com.sylavex.AppContext;
import com.sylavex.NepWebClient;
import com.sylavex.PaymentTransaction;
import com.sylavex.ThreadUtil;
import com.sylavex.TlvHeader;
import com.sylavex.TlvParser;
import com.sylavex.XpdeRequestFactory;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.SylavexRequest;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.NotificationMode;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.common.client.model.Reconciliation;
import com.sylavex.common.client.model.TimePeriod;
import com.sylavex.common.client.model.Transaction;
import com.sylavex.common.client.model.ViewName;
import com.sylavex.common.nepsa.utils.SylavexLogger;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataResponse;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PrintOutput;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Property;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;

/**
 * <p/>
 * Extends NepClient with NepWeb requests: transactions, reconciliations, notifications and passwords.
 * <p/>
 */

public abstract class NepClientExtended extends NepClient {

    /**
     * Label for a validate button on a UI request
     */
    private static String validateLabel = "VALIDER";
    /**
     * Built once at class load from validateLabel's initial value, so it is a one-element label
     * array. Both password flows pass it as the button labels of their closing QUESTION prompt.
     */
    private static String[] validateLabels = {validateLabel};

    /**
     * Context needed for some operation on Android Device
     */
    protected Context context;

    /**
     * Extended callback which manage specific answers for new API methods.
     */
    protected UIExtendedCallback callback2;

    /**
     * Interface with NepWeb server
     */
    protected NepWebClient nepwebClient;

    /**
     * Pending requests to process
     */
    protected List<SylavexRequest> pendingRequests = Collections.synchronizedList(new ArrayList<SylavexRequest>());

    /**
     * Get the transaction list from the NSF, with a XPDE response.
     *
     * @param xpdeResponse the XPDE response from which we want the data
     * @return the transaction list
     */
    private static List<Transaction> parseTransactions(XPDEResponse xpdeResponse) {

        // Stays null when the response has no data response or no body, so callers get null rather
        // than an empty list; a body with no rows yields an empty list.
        List<Transaction> transactionList = null;

        // Read transaction list content
        GetDataResponse getDataResponse = xpdeResponse.responseBody.getDataResponse;
        if (getDataResponse != null) {

            GetDataBody getDataBody = getDataResponse.body;
            if (getDataBody != null) {

                // Each row becomes one Transaction, in row order, so the list size equals the row
                // count. processGetRequest relies on a size of exactly 1 to decide whether to
                // fetch tickets.
                List<Row> rowList = getDataBody.rowList;
                transactionList = new ArrayList<Transaction>(rowList.size());
                for (Row row : rowList) {

                    // Initiate new transaction
                    Transaction transaction = new Transaction();

                    // Query all fields
                    List<RowField> fieldsList = row.fieldList;
                    // Every field is tested against all the ids below, ignoring case. A null or
                    // empty value is skipped, so the setter's default stays, and a repeated id
                    // overwrites the earlier value.
                    for (RowField field : fieldsList) {

                        if (field.id.equalsIgnoreCase("merchantTransactionIdentifier") && field.val != null && !field.val.isEmpty()) {
                            transaction.setIdentifier(field.val);
                        }

                        if (field.id.equalsIgnoreCase("transactionType") && field.val != null && !field.val.isEmpty()) {
                            transaction.setType(field.val);
                        }

                        if (field.id.equalsIgnoreCase("transactionAmountFormated") && field.val != null && !field.val.isEmpty()) {
                            transaction.setAmountAlpha(field.val);
                        }

                        if (field.id.equalsIgnoreCase("transactionStatus") && field.val != null && !field.val.isEmpty()) {
                            transaction.setStatus(field.val);
                        }

                        if (field.id.equalsIgnoreCase("transactionAppliLocalTime") && field.val != null && !field.val.isEmpty()) {
                            transaction.setDateTime(field.val);
                        }

                        if (field.id.equalsIgnoreCase("login") && field.val != null && !field.val.isEmpty()) {
                            transaction.setUserLogin(field.val);
                        }

                        if (field.id.equalsIgnoreCase("scheme") && field.val != null && !field.val.isEmpty()) {
                            transaction.setScheme(field.val);
                        }

                        if (field.id.equalsIgnoreCase("terminal") && field.val != null && !field.val.isEmpty()) {
                            transaction.setTerminalSerialNumber(field.val);
                        }

                        if (field.id.equalsIgnoreCase("realisationMode") && field.val != null && !field.val.isEmpty()) {
                            transaction.setDetailedStatus(field.val);
                        }

                        if (field.id.equalsIgnoreCase("transactionUploadStatus") && field.val != null && !field.val.isEmpty()) {
                            transaction.setReconciliationStatus(field.val);
                        }

                        if (field.id.equalsIgnoreCase("transactionAmount") && field.val != null && !field.val.isEmpty()) {
                            // The raw amount must be a plain integer string; for example "1250"
                            // gives 1250. A non-numeric value throws NumberFormatException, which
                            // leaves this method and is caught by processGetRequest's general
                            // catch, producing its error response.
                            transaction.setAmountInCents(Long.parseLong(field.val));
                        }

                        // Only a currency code of "EUR", in any case, sets a Currency, built from
                        // fixed values; any other code leaves the transaction's currency unset.
                        if (field.id.equalsIgnoreCase("transactionCurrencyAlpha") && field.val != null && !field.val.isEmpty() && field
                                .val.equalsIgnoreCase("EUR")) {
                            transaction.setCurrency(new Currency(field.val, 2, 978));
                        }
                    }

                    // Add to list
                    transactionList.add(transaction);
                }
            }
        }

        // Logs a null result and an empty one differently, so a missing body ("null") can be told
        // apart from zero rows ("size : 0").
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            if (transactionList != null) {
                SylavexLogger.sylavexLogger.info("Transaction list size : " + transactionList.size());
            } else {
                SylavexLogger.sylavexLogger.info("Transaction list is null");
            }
        }

        return transactionList;
    }

    /**
     * Fill a reconciliation report, with a XPDE response.
     *
     * @param xpdeResponse   the XPDE response from which we want the data
     * @param reconciliation the reconciliation that we want to fill
     */
    private static void fillReconciliationReport(XPDEResponse xpdeResponse, Reconciliation reconciliation) {

        // Stays null when there is no response body or no print output, and that null is still
        // written into the reconciliation below.
        String report = null;

        // Read reconciliation report content
        ResponseBody responseBody = xpdeResponse.responseBody;
        if (responseBody != null) {

            // Read the report
            PrintOutput printOutput = responseBody.printOutput;
            if (printOutput != null) {
                report = new String(printOutput.getContent());
            }
        }

        // Always written, so an earlier report on the same object is replaced, by null if this
        // response carried none.
        reconciliation.setReport(report);


    }

    /**
     * Fill the transaction tickets, with a XPDE response.
     *
     * @param xpdeResponse the XPDE response from which we want the data
     * @param transaction  the transaction that we want to fill
     */
    private static void fillTransactionTickets(XPDEResponse xpdeResponse, Transaction transaction) {

        // Both tickets start null and are written back unconditionally at the end, so any ticket
        // the transaction held before is overwritten.
        String customerTicket = null;
        String handwrittenTicket = null;

        // Read transaction data content
        ResponseBody responseBody = xpdeResponse.responseBody;
        // An empty transactionDataList leaves both tickets null.
        if (responseBody != null && responseBody.transactionDataList != null && !responseBody.transactionDataList.isEmpty()) {

            // Read transaction data
            TransactionData transactionData = responseBody.transactionDataList.get(0);
            // Only the first transaction data entry is read; any further entries are ignored.
            if (transactionData != null) {

                // Read application tags
                String appTags = transactionData.appTags;
                // The application tags are parsed as TLV; null or empty tags skip parsing and
                // leave both tickets null.
                if (appTags != null && !appTags.isEmpty()) {

                    // A failure while parsing or decoding is logged and swallowed. Tickets decoded
                    // before the failing tag are still stored, and the caller sees no exception.
                    try {

                        // Prepare parsing application TLV tags
                        TlvParser tlvParser = new TlvParser(appTags);
                        Iterator tlvIterator = tlvParser.iterator();

                        // Parse each tag
                        while (tlvIterator.hasNext()) {

                            // Read tag
                            TlvHeader tag = (TlvHeader) tlvIterator.next();
                            // Three tag numbers are handled and every other tag is skipped. If a
                            // handled tag occurs twice, the later one's ticket replaces the
                            // earlier.
                            switch (tag.tagNumber) {

                                case 14672663:
                                    // The tag data is turned into a string and decoded by
                                    // ThreadUtil.decode, and the decoded bytes become the ticket
                                    // text; a null result leaves the ticket as it was.
                                    byte[] ticket = ThreadUtil.decode(new String(tag.data));
                                    if (ticket != null) {
                                        customerTicket = new String(ticket);
                                    }
                                    break;

                                case 14672664:
                                    // Decoded, but not kept
                                    byte[] ticket2 = ThreadUtil.decode(new String(tag.data));
                                    if (ticket2 != null) {
                                        new String(ticket2);
                                    }
                                    break;

                                case 14672755:
                                    byte[] ticket3 = ThreadUtil.decode(new String(tag.data));
                                    if (ticket3 != null) {
                                        handwrittenTicket = new String(ticket3);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }

                    } catch (Exception e) {
                        // Prints the stack trace and also logs the exception at INFO level rather
                        // than SEVERE.
                        e.printStackTrace();
                        SylavexLogger.sylavexLogger.info("fillTicketsFromDuplicateResponse() " + e);
                    }
                }
            }
        }

        // Only the customer and handwritten tickets are stored; the second handled tag contributes
        // nothing to the transaction.
        transaction.setCustomerTicket(customerTicket);
        transaction.setHandwrittenTicket(handwrittenTicket);

    }


    /**
     * Turns the data rows of an XPDE get-data response into Reconciliation objects, one per row in
     * row order. Returns null when the response has no data response or no body, and an empty list
     * when the body has no rows.
     */
    private static List<Reconciliation> parseReconciliations(XPDEResponse xpdeResponse) {

        // Null is kept as the no-data result and is logged as such below.
        List<Reconciliation> reconciliationList = null;

        // Read reconciliation list content
        GetDataResponse getDataResponse = xpdeResponse.responseBody.getDataResponse;
        if (getDataResponse != null) {

            GetDataBody getDataBody = getDataResponse.body;
            if (getDataBody != null) {

                List<Row> rowList = getDataBody.rowList;
                reconciliationList = new ArrayList<Reconciliation>(rowList.size());
                for (Row row : rowList) {

                    // Initiate new reconciliation
                    Reconciliation reconciliation = new Reconciliation();

                    // Query all fields
                    List<RowField> fieldsList = row.fieldList;
                    // Null or empty values are skipped. Apart from the two identifier ids, a
                    // repeated id overwrites the earlier value.
                    for (RowField field : fieldsList) {

                        // Build the identifier from session number and application identifier
                        if (field.id.equalsIgnoreCase("sessionNumber") && field.val != null && !field.val.isEmpty()) {
                            // The session number goes before whatever identifier exists and the
                            // application identifier goes after it, so field order does not
                            // matter. "A1" then "42" gives "A1", then "42-A1"; "42" then "A1" also
                            // ends as "42-A1". A repeated session number is prepended again.
                            if (reconciliation.getIdentifier() == null || reconciliation.getIdentifier().isEmpty()) {
                                reconciliation.setIdentifier(field.val);
                            } else {
                                reconciliation.setIdentifier(field.val + "-" + reconciliation.getIdentifier());
                            }
                        }

                        // Appends to an existing identifier; on its own, the application
                        // identifier becomes the whole identifier.
                        if (field.id.equalsIgnoreCase("applicationIdentifier") && field.val != null && !field.val.isEmpty()) {
                            if (reconciliation.getIdentifier() == null || reconciliation.getIdentifier().isEmpty()) {
                                reconciliation.setIdentifier(field.val);
                            } else {
                                reconciliation.setIdentifier(reconciliation.getIdentifier() + "-" + field.val);
                            }
                        }

                        // Date and time are stored as the server sends them, with no parsing.
                        if (field.id.equalsIgnoreCase("sessionAppliLocalTime") && field.val != null && !field.val.isEmpty()) {
                            reconciliation.setDateTime(field.val);
                        }

                        if (field.id.equalsIgnoreCase("status") && field.val != null && !field.val.isEmpty()) {
                            reconciliation.setStatus(field.val);
                        }

                        // Counts and amounts stay strings exactly as received; unlike the
                        // transaction amount, nothing is converted to a number here.
                        if (field.id.equalsIgnoreCase("nbDebit") && field.val != null && !field.val.isEmpty()) {
                            reconciliation.setDebitCount(field.val);
                        }

                        if (field.id.equalsIgnoreCase("totalAmountDebit") && field.val != null && !field.val.isEmpty()) {
                            reconciliation.setDebitAmountAlpha(field.val);
                        }

                        if (field.id.equalsIgnoreCase("nbReversalDebit") && field.val != null && !field.val.isEmpty()) {
                            reconciliation.setReversalCount(field.val);
                        }

                        if (field.id.equalsIgnoreCase("totalAmountReversalDebit") && field.val != null && !field.val.isEmpty()) {
                            reconciliation.setReversalAmountAlpha(field.val);
                        }

                        if (field.id.equalsIgnoreCase("nbRefund") && field.val != null && !field.val.isEmpty()) {
                            reconciliation.setRefundCount(field.val);
                        }

                        if (field.id.equalsIgnoreCase("totalAmountRefund") && field.val != null && !field.val.isEmpty()) {
                            reconciliation.setRefundAmountAlpha(field.val);
                        }
                    }

                    // Add to list
                    reconciliationList.add(reconciliation);
                }
            }
        }
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            if (reconciliationList != null) {
                SylavexLogger.sylavexLogger.info("Reconciliation list size : " + reconciliationList.size());
            } else {
                SylavexLogger.sylavexLogger.info("Reconciliation list is null");
            }
        }

        return reconciliationList;
    }

    /**
     * Runs one get-data request. It posts a loading message, sends the view query and parses the
     * rows for the transaction or reconciliation view. When an identifier was given and exactly
     * one row came back, it makes a second call for that object's tickets or report. Whether the
     * object identifier is null picks the single-object or list callback on callback2. Any failure
     * ends in one error response with the connection error code, and with callback2 null nothing
     * is posted at all.
     */
    protected final void processGetRequest(GetDataRequest getRequest, String deviceSerialNumber, String terminalSerialNumber) {

        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info("Processing get request...");
        }

        // Set by every failure path below; the single error block at the end reads it to post the
        // error response.
        boolean errorEncountered = false;

        // Check data
        if (callback2 == null) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("The extended callback is null!");
            }
            errorEncountered = true;
        }

        // callback2 is checked first because every result of this method goes through it; the
        // loading message itself goes through callback.
        if (!errorEncountered) {

            // Prepare callback
            UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Loading data...", MessageCode.LOADING_DATA);
            callback.postUIRequest(uiRequest);

            // Initiate
            String[] urlList = getRequest.getNepWebUrlList();
            // The URL list only has to be non-empty. When nepwebClient already exists it is reused
            // as an earlier request built it, with its original URLs, algorithm and AppContext.
            LoadBalancingAlgorithm algorithm = getRequest.getLoadBalancingAlgorithm();
            // With a null or empty URL list nothing is sent and the 108 error response is posted.
            if (urlList != null && urlList.length > 0) {

                // The client is shared with processNotification, so whichever of the two runs
                // first fixes the username and serial numbers in its AppContext.
                if (nepwebClient == null) {
                    nepwebClient = new NepWebClient(urlList, algorithm.code, context, true);
                    nepwebClient.callback = new AppContext(getRequest.getUsername(), deviceSerialNumber, terminalSerialNumber,
                            null, null, null);
                }

                // Everything from the server calls to the callbacks sits in this try. An exception
                // anywhere, even inside a callback, falls through to the single error response.
                try {

                    // Extract request information
                    int requestPeriodCount = -1;
                    // -1 marks each filter value as not set, and is sent as such when there is no
                    // request filter.
                    int requestPeriodType = -1;
                    int requestPage = -1;
                    int requestPerPage = -1;

                    if (getRequest.getRequestFilter() != null) {
                        requestPage = getRequest.getRequestFilter().getPage();
                        requestPerPage = getRequest.getRequestFilter().getPerPage();
                        requestPeriodCount = getRequest.getRequestFilter().getPeriodCount();
                        TimePeriod timePeriod = getRequest.getRequestFilter().getTimePeriod();
                        // HOUR maps to 1, DAY to 2 and MONTH to 3; any other period leaves the
                        // type at -1. For example, a filter of 7 DAY sends period count 7 and type
                        // 2.
                        switch (timePeriod) {
                            case HOUR:
                                requestPeriodType = 1;
                                break;
                            case DAY:
                                requestPeriodType = 2;
                                break;
                            case MONTH:
                                requestPeriodType = 3;
                                break;
                            default:
                                break;
                        }
                    }
                    String requestViewType = null;
                    String requestObjectIdentifier = getRequest.getObjectIdentifier();
                    ViewName viewName = getRequest.getViewName();
                    // Transaction_View queries "View_Transaction" and Reconciliation_View queries
                    // "View_Session". Any other view name sends a null view type and, further
                    // down, posts no result callback.
                    switch (viewName) {
                        case Transaction_View:
                            requestViewType = "View_Transaction";
                            break;
                        case Reconciliation_View:
                            requestViewType = "View_Session";
                            break;
                        default:
                            break;
                    }
                    // An object identifier of "-1" is rejected
                    boolean executeRequest = true;
                    if (requestObjectIdentifier != null) {
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                            SylavexLogger.sylavexLogger.info("objectIdentifier: " + requestObjectIdentifier);
                        }
                        // Only the exact string "-1" is rejected. It ends in the generic error
                        // response without any server call.
                        if (requestObjectIdentifier.equalsIgnoreCase("-1")) {
                            executeRequest = false;
                        }
                    }
                    if (!executeRequest) {
                        errorEncountered = true;
                    } else {
                        // A null identifier asks for a list and a non-null one asks for that
                        // single object, filtered by the same period and page values.
                        XPDERequest xpdeRequest = XpdeRequestFactory.createGetDataRequest(getRequest.getUsername(),
                                getRequest.getPermanentToken(), requestViewType, requestPeriodCount, requestPeriodType, requestPage,
                                requestPerPage, requestObjectIdentifier);
                        XPDEResponse xpdeResponse = nepwebClient.callWebMethod(xpdeRequest);

                        // The status and extended codes of this first call seed the response; a
                        // failed second call may replace them below.
                        String globalStatus = XpdeRequestFactory.getResultCode(xpdeResponse);
                        List<Integer> extendedResultsList = XpdeRequestFactory.getExtendedResultCodes(xpdeResponse);

                        // Build response
                        com.sylavex.common.client.model.GetDataResponse genericResponse = new com.sylavex.common.client.model
                                .GetDataResponse(globalStatus, extendedResultsList);

                        // Parse result
                        if (getRequest.getViewName() == ViewName.Transaction_View) {
                            // Build transaction list information
                            List<Transaction> transactionList = parseTransactions(xpdeResponse);
                            // May be null when the response had no data body; the single-object
                            // branch below then does not run.
                            genericResponse.setTransactionList(transactionList);

                            // Read the transaction ticket, if need
                            if (transactionList != null && transactionList.size() == 1 && requestObjectIdentifier != null) {

                                // Initiate
                                XPDERequest xpdeRequest2 = XpdeRequestFactory.createReprintRequest(requestObjectIdentifier,
                                        getRequest.getUsername(), getRequest.getPermanentToken(), null, -1, nepwebClient.callback);
                                // Fetches the receipt data for the one transaction found, using
                                // the same object identifier and the shared client's AppContext.
                                // No contact is given and -1 is passed as the mode.
                                XPDEResponse xpdeResponse2 = nepwebClient.callWebMethod(xpdeRequest2);

                                // Convert result
                                String globalStatus2 = XpdeRequestFactory.getResultCode(xpdeResponse2);
                                List<Integer> extendedResultsList2 = XpdeRequestFactory.getExtendedResultCodes(xpdeResponse2);

                                // Report the failure
                                if (!globalStatus2.equalsIgnoreCase(ResultEnumeration.SUCCESS.value)) {
                                    // Only a failed second call changes the response, and its
                                    // status replaces the first one. A successful second call
                                    // leaves the first call's status in place, even if that status
                                    // was not a success.
                                    genericResponse.setGlobalStatus(globalStatus2);
                                    // The second call's codes are appended to the first call's
                                    // list, so [3] and [7] give [3, 7]; if the first list is null,
                                    // the second list is used alone.
                                    if (extendedResultsList != null) {
                                        extendedResultsList.addAll(extendedResultsList2);
                                        genericResponse.setExtendedResultList(extendedResultsList);
                                    } else {
                                        genericResponse.setExtendedResultList(extendedResultsList2);
                                    }
                                }

                                // Fill ticket information
                                fillTransactionTickets(xpdeResponse2, transactionList.get(0));
                            }

                            // Post request
                            if (requestObjectIdentifier != null) {
                                // Tickets are filled whatever the second call's status, so a
                                // failed fetch can still store null tickets before this callback
                                // runs.
                                callback2.getTransactionEnded(genericResponse);
                            } else {
                                callback2.getTransactionListEnded(genericResponse);
                            }

                        } else if (getRequest.getViewName() == ViewName.Reconciliation_View) {
                            // Build reconciliation list information
                            List<Reconciliation> reconciliationList = parseReconciliations(xpdeResponse);
                            // Mirrors the transaction branch: parse the rows and, for one row with
                            // an identifier, fetch its report with a second call.
                            genericResponse.setReconciliationList(reconciliationList);

                            // Read the reconciliation report, if need
                            if (reconciliationList != null && reconciliationList.size() == 1 && requestObjectIdentifier != null) {

                                // Initiate
                                XPDERequest xpdeRequest2 = XpdeRequestFactory.createReconciliationRequest(requestObjectIdentifier,
                                        getRequest.getUsername(), getRequest.getPermanentToken(), null, -1, nepwebClient.callback);
                                // The report request reuses the shared client's AppContext and
                                // passes no contact and -1 as the mode, as the reprint request
                                // above does.
                                XPDEResponse xpdeResponse2 = nepwebClient.callWebMethod(xpdeRequest2);

                                // Convert result
                                String globalStatus2 = XpdeRequestFactory.getResultCode(xpdeResponse2);
                                List<Integer> extendedResultsList2 = XpdeRequestFactory.getExtendedResultCodes(xpdeResponse2);

                                // Report the failure
                                if (!globalStatus2.equalsIgnoreCase(ResultEnumeration.SUCCESS.value)) {
                                    // As in the transaction branch, only a failing report call
                                    // overrides the status and adds its codes.
                                    genericResponse.setGlobalStatus(globalStatus2);
                                    if (extendedResultsList != null) {
                                        extendedResultsList.addAll(extendedResultsList2);
                                        genericResponse.setExtendedResultList(extendedResultsList);
                                    } else {
                                        genericResponse.setExtendedResultList(extendedResultsList2);
                                    }
                                }

                                // Fill the reconciliation report
                                fillReconciliationReport(xpdeResponse2, reconciliationList.get(0));
                            }

                            // Post the request
                            if (requestObjectIdentifier != null) {
                                // With an identifier the single-reconciliation callback runs,
                                // otherwise the list callback.
                                callback2.getReconciliationEnded(genericResponse);
                            } else {
                                callback2.getReconciliationListEnded(genericResponse);
                            }
                        }
                    }

                } catch (Exception e) {
                    errorEncountered = true;
                    e.printStackTrace();
                }
            } else {
                // A null or empty URL list is treated like a connection failure.
                errorEncountered = true;
            }
        }

        // Skipped when callback2 is null, so that case ends with only the log line.
        if (errorEncountered && callback2 != null) {

            // Something went wrong
            List<Integer> extendedResultList = new ArrayList<Integer>(1);
            // Every failure here reports ERROR with Sys_NepsaConnectionError: a bad URL list, the
            // "-1" identifier or an exception.
            extendedResultList.add(ExtendedResult.Sys_NepsaConnectionError.getCode());
            com.sylavex.common.client.model.GetDataResponse errorResponse = new com.sylavex.common.client.model.GetDataResponse(ResultEnumeration
                    .ERROR.value, extendedResultList);

            // Picks the same callback the success path would have used, from the view name and
            // whether an identifier was set; other views post nothing.
            switch (getRequest.getViewName()) {
                case Transaction_View:
                    if (getRequest.getObjectIdentifier() != null) {
                        callback2.getTransactionEnded(errorResponse);
                    } else {
                        callback2.getTransactionListEnded(errorResponse);
                    }
                    break;

                case Reconciliation_View:
                    if (getRequest.getObjectIdentifier() != null) {
                        callback2.getReconciliationEnded(errorResponse);
                    } else {
                        callback2.getReconciliationListEnded(errorResponse);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Process a reset password request.
     *
     * @param loginRequest the request
     */
    protected final void processResetPassword(LoginRequest loginRequest, String deviceSerialNumber, String terminalSerialNumber, String
            terminalSIret) {

        // Runs a password reset with its own local client, leaving the shared nepwebClient field
        // untouched. It always ends in callback.loginEnded. The result is SUCCESS when the server
        // answers success, REFUSED for a null or non-success answer, and ERROR for a missing
        // context, an empty URL list or an exception.
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info("Processing reset password request...");
        }

        // Initiate
        String loginResultCode = null;
        // Holds the extended codes of local failures only; the server's own extended codes are not
        // copied into it.
        List<Integer> extendedResultsList = new ArrayList<Integer>(1);

        boolean errorEncountered = false;

        // Check data
        if (context == null) {
            // Without a context no client can be built, so nothing is sent and the result is ERROR
            // with ContextError.
            errorEncountered = true;
            extendedResultsList.add(ExtendedResult.ContextError.getCode());
        } else {
            try {

                // Initiate service request
                String[] urlList = loginRequest.getNepwebUrlList();
                // A null or empty URL list gives ERROR with SYS_BAD_REQUEST, and nothing is sent.
                if (urlList == null || urlList.length == 0) {
                    errorEncountered = true;
                    extendedResultsList.add(ExtendedResult.SYS_BAD_REQUEST.getCode());
                } else {

                    LoadBalancingAlgorithm algorithm = loginRequest.getLoadBalancingAlgorithm();
                    // This local variable shadows the nepwebClient field; a new client is built on
                    // every reset.
                    NepWebClient nepwebClient = new NepWebClient(urlList, algorithm.code, context, true);
                    nepwebClient.callback = new AppContext(loginRequest.getUsername(), deviceSerialNumber, terminalSerialNumber,
                            null, null, null);

                    // Activate notification (mini-loader)
                    UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Authentification serveur Monétique...", MessageCode
                            .SYLAVEX_SERVER_AUTHENTICATION);
                    callback.postUIRequest(uiRequest);
                    // Runs after the authentication message is posted and before the reset request
                    // goes out.
                    ThreadUtil.sleep(1000);

                    // Request the password reset
                    XPDERequest xpdeRequest = XpdeRequestFactory.createResetPasswordRequest(loginRequest.getUsername(), deviceSerialNumber,
                            terminalSIret);
                    // The request names the account by username, device serial number and the
                    // terminal value passed in; no password or token is sent.
                    XPDEResponse xpdeResponse = nepwebClient.callWebMethod(xpdeRequest);
                    // A null response counts as REFUSED. A response whose body or status is
                    // missing throws instead and ends as ERROR through the catch.
                    if (xpdeResponse != null && xpdeResponse.responseBody.globalStatus.result.contentEquals(ResultEnumeration.SUCCESS.value)) {
                        loginResultCode = ResultEnumeration.SUCCESS.value;
                    } else {
                        loginResultCode = ResultEnumeration.REFUSED.value;
                    }

                    // Inform the user
                    String infoMessage = "Si ce compte existe, un mot de passe temporaire sera envoyé à l'adresse email associée à ce compte.";
                    long validationTimeout = 30000L;
                    boolean isEncrypted = false;
                    // The same message is posted whatever the server answered, so the prompt never
                    // shows whether the account exists; only loginResultCode differs.
                    UIRequest uiRequest2 = new UIRequest(ActionType.QUESTION, infoMessage, validationTimeout, isEncrypted, validateLabels,
                            MessageCode.UNKNOWN);
                    callback.postUIRequest(uiRequest2);

                }

            } catch (Exception e) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("processResetPasswordRequest(): Exception " + e);
                }
                // An exception thrown after the prompt was posted still turns the result into
                // ERROR.
                errorEncountered = true;
                extendedResultsList.add(ExtendedResult.Sys_NepsaConnectionError.getCode());
            }
        }

        // Post result
        if (errorEncountered) {
            // ERROR overrides any code that was set before the failure.
            loginResultCode = ResultEnumeration.ERROR.value;
        }
        // Only the result code and extended codes are filled; the other fields are null or -1.
        LoginResponse notificationResponse = new LoginResponse(loginResultCode, extendedResultsList, null, null, null, -1, null, null);
        callback.loginEnded(notificationResponse);

    }

    /**
     * Send a notification for a particular object.
     *
     * @param notificationRequest the request
     */
    protected final void processNotification(NotificationRequest notificationRequest, String deviceSerialNumber, String terminalSerialNumber) {

        // Sends a transaction or reconciliation by email or SMS. The content must be
        // "object;identifier", such as "transaction;0", "transaction;123" or "reconciliation;45".
        // For a transaction, identifier "0" notifies through a new PaymentTransaction that carries
        // the contact and mode; any other identifier builds a reprint request that carries them.
        // The outcome goes to callback2.sendNotificationEnded.
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info("Processing notification request...");
        }

        // Initiate
        SylavexResponse notificationResponse = null;
        // Set by a null callback2, an unsupported object or mode, or any exception; when set, the
        // final block replaces the response.
        boolean errorEncountered = false;

        try {

            // Check data
            if (callback2 == null) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("The extended callback is null!");
                }
                errorEncountered = true;
            }

            if (!errorEncountered) {

                // Prepare callback
                UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Envoi notification...", MessageCode.SENDING_NOTIFICATION);
                // Progress goes to callback, while the result goes to callback2.
                callback.postUIRequest(uiRequest);

                // Initiate service request
                if (nepwebClient == null) {
                    // The URL list is read only when no shared client exists yet. A client built
                    // earlier by processGetRequest is reused with its own URLs and AppContext.
                    String[] urlList = notificationRequest.getNepWebUrlList();
                    LoadBalancingAlgorithm algorithm = notificationRequest.getLoadBalancingAlgorithm();
                    if (urlList.length > 0) {
                        nepwebClient = new NepWebClient(urlList, algorithm.code, context, true);
                        nepwebClient.callback = new AppContext(notificationRequest.getUsername(), deviceSerialNumber,
                                terminalSerialNumber, null, null, null);
                    }
                }

                // Build request
                XPDERequest xpdeRequest = null;
                XPDEResponse xpdeResponse = null;
                if (notificationRequest.getNotificationMode() == NotificationMode.EMAIL || notificationRequest.getNotificationMode() ==
                        NotificationMode.SMS) {

                    // Initiate
                    String[] contentTab = notificationRequest.getNotificationContent().split(";");
                    // String.split drops trailing empty parts, so "transaction;" gives one part
                    // and "a;b;c" gives three; both fail this check and only log the content.
                    if (contentTab.length == 2) {

                        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
                            SylavexLogger.sylavexLogger.info("Content: " + notificationRequest.getNotificationContent());
                        }

                        // Initiate
                        int notificationMode = notificationRequest.getNotificationMode() == NotificationMode.EMAIL ? 1 : 2;
                        // The mode computed above is 1 for EMAIL and 2 for SMS; the first part
                        // names the object and the second its identifier.
                        String objectToSend = contentTab[0];
                        String objectIdentifierToSend = contentTab[1];

                        // Carries the notification contact and mode for identifier "0"
                        PaymentTransaction lastPaymentTransaction = null;

                        // "transaction" and "reconciliation" are matched ignoring case, while
                        // identifier "0" must match exactly.
                        if (objectToSend.equalsIgnoreCase("transaction")) {

                            // Identifier "0": notify through a payment transaction
                            if (objectIdentifierToSend.contentEquals("0")) {
                                // A fresh PaymentTransaction with only contact and mode set is
                                // combined with the shared client's AppContext to build the
                                // request.
                                lastPaymentTransaction = new PaymentTransaction();
                                lastPaymentTransaction.notificationContact = notificationRequest.getNotificationContact();
                                lastPaymentTransaction.notificationMode = notificationMode;
                                xpdeRequest = XpdeRequestFactory.buildNotificationRequest(nepwebClient.callback, lastPaymentTransaction);
                                xpdeResponse = nepwebClient.callWebMethod(xpdeRequest);
                            } else {

                                // To send a specific transaction
                                xpdeRequest = XpdeRequestFactory.createReprintRequest(objectIdentifierToSend,
                                        notificationRequest.getUsername(), notificationRequest.getPermanentToken(),
                                        notificationRequest.getNotificationContact(), notificationMode, nepwebClient.callback);
                                xpdeResponse = nepwebClient.callWebMethod(xpdeRequest);
                            }

                        } else if (objectToSend.equalsIgnoreCase("reconciliation")) {

                            // Reconciliations have no special "0" case; the identifier is passed
                            // as given, with the contact and mode.
                            xpdeRequest = XpdeRequestFactory.createReconciliationRequest(objectIdentifierToSend,
                                    notificationRequest.getUsername(), notificationRequest.getPermanentToken(),
                                    notificationRequest.getNotificationContact(), notificationMode, nepwebClient.callback);
                            xpdeResponse = nepwebClient.callWebMethod(xpdeRequest);

                        } else {

                            // Something went wrong
                            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                                SylavexLogger.sylavexLogger.severe("The following object is not supported: " + objectToSend);
                            }
                            // An unsupported object name sends nothing; the final block then
                            // reports the connection error code.
                            errorEncountered = true;
                        }

                    } else {

                        // Something went wrong
                        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                            SylavexLogger.sylavexLogger.severe("The content has an incorrect format :" + notificationRequest
                                    .getNotificationContent());
                        }
                    }
                } else {

                    // Something went wrong
                    if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                        SylavexLogger.sylavexLogger.severe("The following notification mode is not supported: " + notificationRequest
                                .getNotificationMode());
                    }
                    // Only EMAIL and SMS are handled; any other mode sends nothing and ends in the
                    // error response.
                    errorEncountered = true;
                }

                // Check result
                String globalStatus = XpdeRequestFactory.getResultCode(xpdeResponse);
                // The server's extended codes pass through unchanged, but the global status is
                // reduced to SUCCESS or ERROR, so any non-success status such as REFUSED is
                // reported as ERROR.
                List<Integer> extendedResultsList = XpdeRequestFactory.getExtendedResultCodes(xpdeResponse);
                if (globalStatus.equalsIgnoreCase(ResultEnumeration.SUCCESS.value)) {
                    notificationResponse = new SylavexResponse(ResultEnumeration.SUCCESS.value, extendedResultsList);
                } else {
                    notificationResponse = new SylavexResponse(ResultEnumeration.ERROR.value, extendedResultsList);
                }

            }

        } catch (Exception e) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("processNotificationRequest(): Exception " + e);
            }
            // Clears any partial response so that only the error response below can be posted.
            notificationResponse = null;
            errorEncountered = true;
            e.printStackTrace();
        }

        // Post result
        if (errorEncountered) {
            // Replaces whatever the server returned, extended codes included, with ERROR and the
            // connection error code alone.
            List<Integer> extendedResultsList = new ArrayList<Integer>(1);
            extendedResultsList.add(ExtendedResult.Sys_NepsaConnectionError.getCode());
            notificationResponse = new SylavexResponse(ResultEnumeration.ERROR.value, extendedResultsList);
        }
        // With callback2 null, no result is delivered.
        if (callback2 != null) {
            callback2.sendNotificationEnded(notificationResponse);
        }
    }

    /**
     * Process a change password request.
     *
     * @param loginRequest the request
     */
    protected final void processChangePassword(LoginRequest loginRequest, String deviceSerialNumber, String terminalSerialNumber, String
            terminalSIret) {

        // Changes a password with a local client. The new password travels inside the request
        // token after a marker prefix, and the current password comes from the request. The result
        // reaches callback.loginEnded as SUCCESS, REFUSED or ERROR. Once the server call returns,
        // a prompt shows the server's info message or a fixed text.
        if (SylavexLogger.sylavexLogger.isLoggable(Level.INFO)) {
            SylavexLogger.sylavexLogger.info("Processing change password request...");
        }

        // Initiate
        String loginResultCode = null;
        // Holds only the codes of local failures, as in processResetPassword.
        List<Integer> extendedResultsList = new ArrayList<Integer>(1);

        boolean errorEncountered = false;

        // Check data
        if (context == null) {
            // Without a context the result is ERROR with ContextError, and no server call is made.
            errorEncountered = true;
            extendedResultsList.add(ExtendedResult.ContextError.getCode());
        } else {
            try {

                // Initiate service request
                String[] urlList = loginRequest.getNepwebUrlList();
                // A null or empty URL list gives ERROR with SYS_BAD_REQUEST.
                if (urlList == null || urlList.length == 0) {
                    errorEncountered = true;
                    extendedResultsList.add(ExtendedResult.SYS_BAD_REQUEST.getCode());
                } else {

                    LoadBalancingAlgorithm algorithm = loginRequest.getLoadBalancingAlgorithm();
                    // Built per call, so the shared field stays untouched.
                    NepWebClient nepwebClient = new NepWebClient(urlList, algorithm.code, context, true);
                    nepwebClient.callback = new AppContext(loginRequest.getUsername(), deviceSerialNumber, terminalSerialNumber,
                            null, null, null);

                    // Activate notification (mini-loader)
                    UIRequest uiRequest = new UIRequest(ActionType.MESSAGE, "Authentification serveur Monétique...", MessageCode
                            .SYLAVEX_SERVER_AUTHENTICATION);
                    callback.postUIRequest(uiRequest);
                    ThreadUtil.sleep(1000);

                    // The token carries the new password behind a marker prefix
                    if (loginRequest.getToken() != null && loginRequest.getToken().startsWith("__CH@NG3_P@SSW0RD__")) {

                        // Initiate
                        String newPassword = loginRequest.getToken().replace("__CH@NG3_P@SSW0RD__", "");

                        // Send request to NSF
                        XPDERequest xpdeRequest = XpdeRequestFactory.createChangePasswordRequest(loginRequest.getUsername(),
                                loginRequest.getPassword(), "fr", deviceSerialNumber, terminalSIret, newPassword);
                        // Sends username, current password, the fixed language "fr", device serial
                        // number, the terminal value passed in and the new password. The new
                        // password is the token with every occurrence of the marker removed, so
                        // the marker followed by "abc" gives "abc".
                        XPDEResponse xpdeResponse = nepwebClient.callWebMethod(xpdeRequest);

                        // Check
                        String infoMessage;
                        // A null response counts as REFUSED, with the fixed failure text as the
                        // message unless the server supplies one.
                        if (xpdeResponse != null && xpdeResponse.responseBody.globalStatus.result.contentEquals(ResultEnumeration
                                .SUCCESS.value)) {
                            loginResultCode = ResultEnumeration.SUCCESS.value;
                            infoMessage = "Modification OK";
                        } else {
                            loginResultCode = ResultEnumeration.REFUSED.value;
                            infoMessage = "Echec modification";
                        }

                        // Get troubleshooting message
                        if (xpdeResponse != null) {

                            // The server's "info" property, when present, replaces the fixed
                            // message, on success and on refusal alike.
                            ResponseBody responseBody = xpdeResponse.responseBody;
                            if (responseBody != null && responseBody.transactionDataList != null && !responseBody.transactionDataList.isEmpty()) {

                                TransactionData transactionData = responseBody.transactionDataList.get(0);
                                if (transactionData != null) {

                                    // Properties are scanned in order and the first "info" key
                                    // wins; keys are compared exactly, with case.
                                    List<Property> propertieList = transactionData.user.propertyList;
                                    for (Property property : propertieList) {
                                        if (property.key.contentEquals("info")) {
                                            infoMessage = property.value;
                                            break;
                                        }
                                    }
                                }
                            }
                        }

                        // Inform the user
                        long validationTimeout = 30000L;
                        boolean isEncrypted = false;
                        // Posted whenever the server call returned, before the result callback
                        // below.
                        UIRequest uiRequest2 = new UIRequest(ActionType.QUESTION, infoMessage, validationTimeout, isEncrypted, validateLabels,
                                MessageCode.UNKNOWN);
                        callback.postUIRequest(uiRequest2);

                    } else {
                        // A token without the marker prefix is a bad request. No server call is
                        // made, although the authentication message has already been shown.
                        errorEncountered = true;
                        extendedResultsList.add(ExtendedResult.SYS_BAD_REQUEST.getCode());
                    }

                }

            } catch (Exception e) {
                if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                    SylavexLogger.sylavexLogger.severe("processChangePasswordRequest(): Exception " + e);
                }
                errorEncountered = true;
                extendedResultsList.add(ExtendedResult.Sys_NepsaConnectionError.getCode());
            }
        }

        // Post result
        if (errorEncountered) {
            // ERROR overrides SUCCESS or REFUSED when a later step failed.
            loginResultCode = ResultEnumeration.ERROR.value;
        }
        // As in the reset flow, only the result code and the local extended codes are filled.
        LoginResponse notificationResponse = new LoginResponse(loginResultCode, extendedResultsList, null, null, null, -1, null, null);
        callback.loginEnded(notificationResponse);

    }

    /**
     * Close the communication with the payment terminal.
     */
    public abstract void close();

    /**
     * Get the list of paired devices. Not implemented: returns a placeholder device.
     *
     * @return the list of paired devices
     */
    public synchronized List<String> getPairedDevices() {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
            SylavexLogger.sylavexLogger.severe("getPairedDevices() not done");
        }
        // A new one-element list holding a fixed string is built on each call.
        List<String> devicesList = new ArrayList<String>();
        String device = "Device@Device";
        devicesList.add(device);
        return devicesList;
    }

    /**
     * Send a future call to the internal pending transactions object to get reconciliation by identifier.
     *
     * @param getRequest the request object
     */
    public synchronized void getReconciliation(GetDataRequest getRequest) {

        // Security check
        if (!pendingRequests.isEmpty()) {
            // The check only logs; the request is still appended, so several requests can wait in
            // the list.
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("[NepClientExtended] - getReconciliation() there is already a request in the list!!!");
            }
        }

        // The add happens while holding this instance's lock, which notify() requires; calling
        // notify without that lock would throw IllegalMonitorStateException.
        pendingRequests.add(getRequest);
        // Wakes one thread waiting on this instance. With no thread waiting the call has no
        // effect, and the request simply stays in the list.
        notify();

    }

    /**
     * Send a future call to the internal pending transactions object to get reconciliation list.
     *
     * @param getRequest the request object
     */
    public synchronized void getReconciliationList(GetDataRequest getRequest) {

        // Security check
        if (!pendingRequests.isEmpty()) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("[NepClientExtended] - getReconciliationList() there is already a request in the list!!!");
            }
        }

        // All four get methods queue the same GetDataRequest type. processGetRequest picks list or
        // single results from the request's view name and object identifier, not from which of
        // these methods queued it.
        pendingRequests.add(getRequest);
        notify();

    }

    /**
     * Send a future call to the internal pending transactions object to get transaction by identifier.
     *
     * @param getRequest the request object
     */
    public synchronized void getTransaction(GetDataRequest getRequest) {

        // Security check
        if (!pendingRequests.isEmpty()) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("[NepClientExtended] - getTransaction() there is already a request in the list!!!");
            }
        }

        // processGetRequest treats the request as a single-transaction query only when its object
        // identifier is non-null.
        pendingRequests.add(getRequest);
        notify();

    }

    /**
     * Send a future call to the internal pending transactions object to get transaction list.
     *
     * @param getRequest the request object
     */
    public synchronized void getTransactionList(GetDataRequest getRequest) {

        // Security check
        if (!pendingRequests.isEmpty()) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("[NepClientExtended] - getTransactionList() there is already a request in the list!!!");
            }
        }

        // A list query is one whose object identifier is null; its filter's period and page values
        // are sent as given, or -1 when there is no filter.
        pendingRequests.add(getRequest);
        notify();

    }

    /**
     * Send a future call to the internal pending transactions object to send a notification.
     *
     * @param notificationRequest the request we want to notify
     */
    public synchronized void sendNotification(NotificationRequest notificationRequest) {

        // Security check
        if (!pendingRequests.isEmpty()) {
            if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
                SylavexLogger.sylavexLogger.severe("[NepClientExtended] - sendNotification() there is already a request in the list!!!");
            }
        }

        // Notification requests share the list with get requests, so it can hold both types.
        pendingRequests.add(notificationRequest);
        // Wakes one waiting thread, as the get methods do.
        notify();

    }

    /**
     * Send a print command. Not implemented.
     *
     * @param macDeviceDestination       the destination address
     * @param macDeviceDestinationPrefix the destination address prefix
     * @return always 'false'
     */
    public synchronized boolean sendPrintCommand(String macDeviceDestination, String macDeviceDestinationPrefix) {
        if (SylavexLogger.sylavexLogger.isLoggable(Level.SEVERE)) {
            SylavexLogger.sylavexLogger.severe("sendPrintCommand() not done");
        }
        // Logs at SEVERE and returns false for any arguments, without using them.
        return false;
    }
}
