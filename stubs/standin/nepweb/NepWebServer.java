/*
 * Stand-in for the NepWeb payment server (the server can't be had): a small working replacement on
 * 127.0.0.1, plain http. It takes what com.sylavex.NepWebClient sends (SOAP 1.1 POST, operation
 * XmlRequest/xmlRequest or XmlZLARequest/xmlZLARequest in the AppConstants namespace; both carry
 * XPDE XML here), reads the XPDE request with the project's own xpde classes and computes the
 * answer: users, merchants and islands from nepweb-data.properties; payments open/authorise/complete
 * decided from the request; completed transactions kept in memory for GetData, Reprint,
 * ReprintLastTrs, reports and ClosingPayment; password reset and change; notifications go to an outbox.
 */
package standin.nepweb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sylavex.BitMask;
import com.sylavex.ByteFlagSet;
import com.sylavex.ByteUtils;
import com.sylavex.DataTag;
import com.sylavex.ReceiptCopyType;
import com.sylavex.TlvEncoder;
import com.sylavex.TlvHeader;
import com.sylavex.TlvParser;
import com.sylavex.TransactionType2;
import com.sylavex.common.nepsa.xml.simplexml.MyEnumTransform;
import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Context;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Customer;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterCriteriaEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.FilterValue;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataRequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.GetDataResponse;
import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MeanOfPayment;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageTypeEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ParameterFile;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PersonDetails;
import com.sylavex.common.nepsa.xml.simplexml.xpde.PrintOutput;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Property;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResponseBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Row;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RowField;
import com.sylavex.common.nepsa.xml.simplexml.xpde.Status;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

public final class NepWebServer {

    private static final String NAMESPACE = "http://www.acme.example/nepweb/schemas";
    private static final String SUCCESS = ResultEnumeration.SUCCESS.value;
    private static final String REFUSED = ResultEnumeration.REFUSED.value;
    private static final String ERROR = ResultEnumeration.ERROR.value;
    // XPDE TLV tags (int form of the BER tag bytes, as the client code writes them)
    private static final int RESULT = 0xDFE219, TVR = 0xDFE302, AMOUNT_TEXT = 0xDFE34C, FLOOR_LIMIT = 0xDFE265,
            REFERRAL = 0xDFE14D, CVM_REQUIRED = 0xDFE103, PIN_ATTEMPT = 0xDFE3815C, RECEIPT = 0xFFE36D,
            RECEIPT_FORMAT = 0xDFE36E, RECEIPT_WIDTH = 0xDFE270, RECEIPT_COPIES = 0xDFE271, TICKET = 0xDFE317,
            TICKET_A = 0xDFE373, TICKET_B = 0xDFE38132, TICKET_C = 0xDFE318;

    private final Properties data = new Properties();
    private final Persister persister = new Persister((Matcher) type -> type.isEnum() ? new MyEnumTransform(type) : null);
    private final Map<String, String> tokens = new HashMap<String, String>();      // token -> login
    private final Map<String, String> passwords = new HashMap<String, String>();   // changed passwords
    private final Map<String, Integer> posNumbers = new HashMap<String, Integer>(); // merchant -> last POS number
    private final Map<String, Tx> pending = new HashMap<String, Tx>();              // opened, not completed
    private final List<Tx> transactions = new ArrayList<Tx>();                      // completed, oldest first
    private final List<Session> sessions = new ArrayList<Session>();
    private final List<String> outbox = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private int counter;

    /** One payment as the server keeps it. */
    private static final class Tx {
        String id, merchant, store, login, type, entryMode, mopType, account, masked, expiry, currency, merchantTrxId,
                refTrxId, app, status, localTime, authCode, reservationRef, mode;
        BigDecimal pos;
        long amount, sysTime;
        int fraction, session;
        boolean declined, referral;
        ByteFlagSet tvr;
    }

    /** A reconciliation session of one merchant and one application. */
    private static final class Session {
        String merchant, app, localTime;
        int number;
        long sysTime;
        boolean closed;
    }

    public NepWebServer() {
        try (InputStream in = NepWebServer.class.getResourceAsStream("nepweb-data.properties")) {
            data.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("nepweb-data.properties not on the class path", e);
        }
    }

    public void start() throws java.io.IOException {
        start(0);
    }

    public void start(int port) throws java.io.IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/nepweb";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** What the server "sent" by e-mail or SMS, one entry per message. */
    public List<String> outbox() {
        return outbox;
    }

    public static void main(String[] args) throws Exception {
        NepWebServer nepWebServer = new NepWebServer();
        nepWebServer.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(nepWebServer.url());
    }

    // ---------------------------------------------------------------- SOAP over HTTP

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int code = 200;
        String answer;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            boolean zla = document.getElementsByTagNameNS("*", "xmlRequest").getLength() == 0;
            NodeList parameter = document.getElementsByTagNameNS("*", zla ? "xmlZLARequest" : "xmlRequest");
            String xml = parameter.item(0).getTextContent();
            String result = answer(xml);
            String operation = zla ? "XmlZLARequest" : "XmlRequest";
            String part = zla ? "xmlZLAResponse" : "xmlResponse";
            answer = "<n0:" + operation + "Response xmlns:n0=\"" + NAMESPACE + "\"><" + part + ">" + escape(result) + "</"
                    + part + "></n0:" + operation + "Response>";
        } catch (Exception e) {
            code = 500;
            answer = "<v:Fault><faultcode>v:Server</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></v:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<v:Body>" + answer + "</v:Body></v:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private String answer(String xml) throws Exception {
        XPDEResponse response = dispatch(persister.read(XPDERequest.class, xml, false));
        StringWriter writer = new StringWriter();
        persister.write(response, writer);
        return writer.toString();
    }

    // ---------------------------------------------------------------- dispatch

    private synchronized XPDEResponse dispatch(XPDERequest request) {
        MessageHeader in = request.messageHeader;
        XPDEResponse response = new XPDEResponse();
        MessageHeader header = new MessageHeader();
        header.messageType = in.messageType;
        header.subMessageType = in.subMessageType;
        header.protocolVersion = in.protocolVersion;
        header.protocolMode = in.protocolMode;
        header.serviceSequenceNumber = in.serviceSequenceNumber;
        header.merchantIdentifier = in.merchantIdentifier;
        response.messageHeader = header;
        response.responseBody = new ResponseBody();
        status(response, SUCCESS);
        TransactionData td = request.requestBody == null || request.requestBody.transactionDataList == null
                || request.requestBody.transactionDataList.isEmpty() ? new TransactionData()
                : request.requestBody.transactionDataList.get(0);
        String type = String.valueOf(in.messageType);
        String sub = String.valueOf(in.subMessageType);
        if (type.equals("Login") && sub.equals("Reset")) {
            reset(td, response);
        } else if (type.equals("Login") && sub.equals("Change")) {
            change(td, response);
        } else if (type.equals("Login")) {
            login(in, td, response);
        } else if (type.equals("GetData")) {
            getData(request.requestBody == null ? null : request.requestBody.getDataRequest, td, response);
        } else if (!badToken(td, response)) {
            String merchant = merchantOf(in, td);
            if (merchant == null) {
                status(response, REFUSED, 80);
            } else if (type.equals("Reprint")) {
                reprint(merchant, td, response);
            } else if (type.equals("ReprintLastTrs")) {
                reprintLast(merchant, td, response);
            } else if (type.equals("Report")) {
                report(merchant, sub, td, response);
            } else if (type.equals("ClosingPayment")) {
                closingPayment(merchant, td, response);
            } else if (transactionType(type) != null) {
                payment(merchant, type, sub, td, response);
            } else {
                status(response, ERROR);
            }
        }
        return response;
    }

    private static void status(XPDEResponse response, String result, int... extendedResults) {
        Status status = new Status();
        status.result = result;
        for (int code : extendedResults) {
            status.extendedResultList.add(Integer.toString(code));
        }
        response.responseBody.globalStatus = status;
    }

    private static void add(XPDEResponse response, TransactionData transactionData) {
        if (response.responseBody.transactionDataList == null) {
            response.responseBody.transactionDataList = new ArrayList<TransactionData>();
        }
        response.responseBody.transactionDataList.add(transactionData);
    }

    private String get(String merchant, String key) {
        return data.getProperty("merchant." + merchant + "." + key, "");
    }

    private long number(String merchant, String key) {
        return Long.parseLong(get(merchant, key));
    }

    private String[] list(String merchant, String key) {
        String value = get(merchant, key);
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    private String password(String login) {
        return passwords.containsKey(login) ? passwords.get(login) : data.getProperty("user." + login + ".password");
    }

    /** A request naming a user must carry a token the server gave that user; answers Refused/60 otherwise. */
    private boolean badToken(TransactionData td, XPDEResponse response) {
        if (td.user != null && td.user.uid != null && !td.user.uid.isEmpty() && !td.user.uid.equals(tokens.get(td.user.token))) {
            status(response, REFUSED, 60);
            return true;
        }
        return false;
    }

    /** Merchant of the request: the header's, else the context's, else the user's; null when unknown. */
    private String merchantOf(MessageHeader header, TransactionData td) {
        for (String candidate : new String[]{header.merchantIdentifier, td.context == null ? null : td.context.merchantIdentifier,
                td.user == null ? null : data.getProperty("user." + td.user.uid + ".merchant")}) {
            if (candidate != null && data.containsKey("merchant." + candidate + ".label")) {
                return candidate;
            }
        }
        return null;
    }

    private static String now(String pattern, long time) {
        return new SimpleDateFormat(pattern).format(new Date(time));
    }

    private static String localTime(long time) {
        return now("yyyy-MM-dd'T'HH:mm:ss", time);
    }

    private static TlvParser tags(String hex) {
        return hex == null || hex.isEmpty() ? new TlvParser() : new TlvParser(hex);
    }

    private static byte[] tag(TlvParser parser, int tag) {
        TlvHeader header = parser.getTag(tag);
        return header == null ? null : header.data;
    }

    // ---------------------------------------------------------------- login, password reset and change

    private void login(MessageHeader in, TransactionData td, XPDEResponse response) {
        String login = td.user == null || td.user.uid == null || td.user.uid.isEmpty() ? null : td.user.uid;
        // without a User it is a terminal login of the merchant the header names
        String merchant = login == null ? merchantOf(in, td) : data.getProperty("user." + login + ".merchant");
        if (merchant == null) {
            status(response, REFUSED, 60);
            return;
        }
        if (login != null && !password(login).equals(td.user.passwd)) {
            status(response, REFUSED, 64);
            return;
        }
        if (in.merchantIdentifier != null && !in.merchantIdentifier.isEmpty() && !in.merchantIdentifier.equals("KERNEL")
                && !in.merchantIdentifier.equals(merchant)) {
            status(response, REFUSED, 80);
            return;
        }
        response.messageHeader.merchantIdentifier = merchant;
        String[] stores = list(merchant, "stores");
        String asked = td.context == null ? null : td.context.storeIdentifier;
        String store = null;
        for (String entry : stores) {
            if (stores.length == 1 || entry.split(":")[0].equals(asked)) {
                store = entry.split(":")[0];
            }
        }
        TransactionData out = new TransactionData();
        add(response, out);
        TlvEncoder appTags = new TlvEncoder();
        if (store == null) {
            // islands: the terminal logs in again once per island with its id as storeIdentifier
            for (String entry : stores) {
                TlvEncoder island = new TlvEncoder();
                island.putText(0xDFE378, entry.split(":")[0]);
                island.putText(0xDFE379, entry.split(":")[1]);
                appTags.put(0xFFE377, island);
            }
            out.appTags = appTags.toString();
            status(response, REFUSED);
            return;
        }
        Context context = new Context();
        context.merchantIdentifier = merchant;
        context.storeIdentifier = store;
        if (td.context != null && td.context.posNumber != null) {
            context.posNumber = td.context.posNumber;
        } else {
            Integer last = posNumbers.get(merchant);
            posNumbers.put(merchant, last == null ? 1 : last + 1);
            context.posNumber = BigDecimal.valueOf(posNumbers.get(merchant));
        }
        out.context = context;
        if (login != null) {
            out.user = new User();
            out.user.uid = login;
            out.user.token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(out.user.token, login);
        }
        out.transactionIdentifierData = identifiers(null, null, localTime(System.currentTimeMillis()));

        // Currency table: one TLV entry per currency {DFE34B alpha, DFE24A fraction, DFE229 numeric}
        ParameterFile currencies = new ParameterFile();
        currencies.headerParameterFile = new HeaderParameterFile();
        currencies.headerParameterFile.tableName = "Currency";
        CRC32 crc = new CRC32();
        crc.update(get(merchant, "currencies").getBytes(StandardCharsets.UTF_8));
        currencies.headerParameterFile.checksum = Long.toHexString(crc.getValue()).toUpperCase();
        currencies.headerParameterFile.creationTimestamp = localTime(0);
        currencies.appTagsList = new ArrayList<String>();
        for (String entry : list(merchant, "currencies")) {
            String[] parts = entry.split(":");
            TlvEncoder currency = new TlvEncoder();
            currency.putText(0xDFE34B, parts[0]);
            currency.put(0xDFE24A, Long.parseLong(parts[1]));
            currency.put(0xDFE229, Long.parseLong(parts[2]));
            currencies.appTagsList.add(currency.toString());
        }
        out.parameterFileList = new ArrayList<ParameterFile>();
        out.parameterFileList.add(currencies);

        BitMask types = new BitMask();
        for (String name : list(merchant, "types")) {
            types.setBit(TransactionType2.valueOf(name).code);
        }
        appTags.put(0xDFE28150, types.bits);
        appTags.put(0xDFE28156, number(merchant, "maxAmount"));
        appTags.put(0xDFE28157, number(merchant, "minAmount"));
        appTags.put(0xDFE2815D, Long.parseLong(list(merchant, "currencies")[0].split(":")[2]));
        appTags.putText(0xDFE3810F, get(merchant, "label"));
        TlvEncoder flags = new TlvEncoder();
        for (String entry : list(merchant, "flags")) {
            TlvEncoder flag = new TlvEncoder();
            flag.putText(0xDFE38127, entry.split(":")[0]);
            flag.putText(0xDFE38128, entry.split(":")[1]);
            flags.put(0xFFE08126, flag);
        }
        appTags.put(0xFFE0812B, flags);
        for (String offer : list(merchant, "offers")) {
            TlvEncoder block = new TlvEncoder();
            block.putText(0xDFE38143, offer.split("/")[0]);
            block.putText(0xDFE38142, offer.split("/")[1]);
            appTags.put(0xFFE08141, block);
        }
        out.appTags = appTags.toString();
        TlvEncoder emvTags = new TlvEncoder();
        emvTags.put(0x9F1A, get(merchant, "country"));
        out.emvTags = emvTags.toString();
        response.responseBody.getDataResponse = rows(Collections.singletonList(
                row(new String[]{"1", "U", "2", "AccessLevel", "3", data.getProperty("user." + login + ".accessLevel", "0")})));
    }

    private void reset(TransactionData td, XPDEResponse response) {
        String login = td.user == null ? null : td.user.uid;
        if (login == null || password(login) == null) {
            status(response, REFUSED, 60);
            return;
        }
        String temporary = Integer.toString(100000 + (UUID.randomUUID().hashCode() & 0x7ffffff) % 900000);
        passwords.put(login, temporary);
        outbox.add("EMAIL " + login + ": nouveau mot de passe " + temporary);
    }

    private void change(TransactionData td, XPDEResponse response) {
        User in = td.user;
        String login = in == null ? null : in.uid;
        String newPassword = null;
        if (in != null) {
            for (Property property : in.propertyList) {
                if ("password".equals(property.key)) {
                    newPassword = property.value;
                }
            }
        }
        String info;
        if (login == null || password(login) == null || !password(login).equals(in.passwd)) {
            status(response, REFUSED, 64);
            info = "Identifiant ou mot de passe invalide";
        } else if (newPassword == null || newPassword.length() < 6 || newPassword.equals(in.passwd)) {
            status(response, REFUSED);
            info = "Nouveau mot de passe refuse (6 caracteres minimum, different de l'ancien)";
        } else {
            passwords.put(login, newPassword);
            info = "Mot de passe modifie";
        }
        TransactionData out = new TransactionData();
        out.user = new User();
        out.user.uid = login;
        Property property = new Property();
        property.key = "info";
        property.value = info;
        out.user.propertyList.add(property);
        add(response, out);
    }

    // ---------------------------------------------------------------- payments

    private static TransactionType2 transactionType(String messageType) {
        if (messageType.equals(MessageTypeEnumeration.DEBIT.toString())) {
            return TransactionType2.DEBIT;
        } else if (messageType.equals(MessageTypeEnumeration.DEBIT_DIFFERED.toString())) {
            return TransactionType2.DEBIT_DIFFERED;
        } else if (messageType.equals(MessageTypeEnumeration.REFUND.toString())) {
            return TransactionType2.CREDIT;
        } else if (messageType.equals(MessageTypeEnumeration.REVERSAL.toString())) {
            return TransactionType2.REVERSAL_DEBIT;
        } else if (messageType.equals(MessageTypeEnumeration.INITIAL_RESERVATION.toString())) {
            return TransactionType2.INITIAL_RESERVATION;
        }
        return null;
    }

    private void payment(String merchant, String type, String sub, TransactionData td, XPDEResponse response) {
        TlvParser in = tags(td.appTags);
        SystemTransactionIdentifier paymentId = td.transactionIdentifierData == null ? null
                : td.transactionIdentifierData.paymentTransactionIdentifier;
        Tx tx = paymentId == null ? null : pending.get(paymentId.transactionIdentifier);
        if (sub.startsWith("OpenTransaction") || sub.equals("ProcessNFC")) {
            tx = open(merchant, type, td, in);
        } else if (tx == null) {
            // a step of a payment this server never opened
            status(response, REFUSED);
            TransactionData out = new TransactionData();
            TlvEncoder appTags = new TlvEncoder();
            appTags.put(RESULT, "02");
            ByteFlagSet tvr = new ByteFlagSet();
            tvr.setTag(DataTag.TRANSACTION_NOT_FOUND);
            appTags.put(TVR, tvr.toString());
            out.appTags = appTags.toString();
            add(response, out);
            return;
        } else if (sub.equals("Authorization")) {
            tx.referral = false;
            if (tx.amount > number(merchant, "authorizationLimit")) {
                tx.tvr.setTag(DataTag.AUTHORIZATION_REFUSED);
                tx.declined = true;
            } else {
                tx.authCode = String.format("%06d", (tx.id.hashCode() & 0x7fffffff) % 1000000);
            }
        } else if (sub.equals("Completion")) {
            completion(tx, td, in, response);
            return;
        }
        TransactionData out = transactionData(tx, td);
        TlvEncoder appTags = new TlvEncoder();
        if (tx.declined || !tx.referral) {
            appTags.put(RESULT, tx.declined ? "02" : "01");
        }
        appTags.put(TVR, tx.tvr.toString());
        appTags.putText(AMOUNT_TEXT, amountText(tx.amount, tx.fraction) + " " + tx.currency);
        appTags.put(FLOOR_LIMIT, number(merchant, "floorLimit"));
        appTags.put(REFERRAL, tx.referral);
        out.appTags = appTags.toString();
        TlvEncoder emvTags = new TlvEncoder();
        emvTags.put(0x9A, now("yyMMdd", tx.sysTime));
        emvTags.put(0x9F21, now("HHmmss", tx.sysTime));
        emvTags.putText(0x9F16, merchant);
        emvTags.putText(0x9F1C, String.valueOf(tx.pos));
        if (tx.authCode != null) {
            emvTags.putText(0x89, tx.authCode);
            emvTags.putText(0x8A, "00");
        } else if (tx.declined && sub.equals("Authorization")) {
            emvTags.putText(0x8A, "05");
        }
        out.emvTags = emvTags.toString();
        add(response, out);
        status(response, tx.declined ? REFUSED : SUCCESS);
    }

    /** Opens a payment and decides from the request whether it may go on. */
    private Tx open(String merchant, String type, TransactionData td, TlvParser in) {
        Tx tx = new Tx();
        tx.id = String.format("P%08d", ++counter);
        tx.merchant = merchant;
        tx.type = type;
        tx.sysTime = System.currentTimeMillis();
        tx.localTime = localTime(tx.sysTime);
        tx.store = td.context == null ? null : td.context.storeIdentifier;
        tx.pos = td.context == null ? null : td.context.posNumber;
        tx.login = td.user == null ? null : td.user.uid;
        byte[] tvr = tag(in, TVR);
        tx.tvr = tvr == null ? new ByteFlagSet() : new ByteFlagSet(ByteUtils.toHexString(tvr));
        AmountData amount = td.transactionAmount;
        tx.amount = amount == null || amount.amount == null ? 0 : amount.amount.longValue();
        tx.fraction = amount == null || amount.currencyFraction == null ? 2 : amount.currencyFraction.intValue();
        tx.currency = amount == null ? null : amount.currencyAlpha;
        tx.merchantTrxId = merchantTrxId(td.transactionIdentifierData);
        tx.refTrxId = merchantTrxId(td.referenceTransactionIdentifierData);
        MeanOfPayment mop = td.customer == null || td.customer.meanOfPaymentList == null || td.customer.meanOfPaymentList.isEmpty()
                ? new MeanOfPayment() : td.customer.meanOfPaymentList.get(0);
        String account = mop.accountIdentifier == null ? "" : mop.accountIdentifier;
        tx.mopType = mop.type;
        tx.entryMode = mop.entryMode;
        tx.mode = mop.entryMode;
        tx.app = get(merchant, "QRCode".equals(mop.type) ? "application.qr" : "application.card");
        tx.masked = "Card".equals(mop.type) && account.length() > 10 ? account.substring(0, 6) + "******" + account.substring(account.length() - 4)
                : account.length() > 4 ? "****" + account.substring(account.length() - 4) : account;
        tx.declined = true;
        if (!get(merchant, "types").contains(transactionType(type).name())) {
            tx.tvr.setTag(DataTag.TRANSACTION_NOT_ALLOWED);
        } else if (!("," + get(merchant, "currencies")).contains("," + tx.currency + ":")) {
            tx.tvr.setTag(DataTag.UNKNOWN_CURRENCY);
        } else if (tx.amount < number(merchant, "minAmount")) {
            tx.tvr.setTag(DataTag.AMOUNT_TOO_LOW);
        } else if (tx.amount > number(merchant, "maxAmount")) {
            tx.tvr.setTag(DataTag.AMOUNT_TOO_HIGH);
        } else if ("Card".equals(mop.type) && mop.expirationDate != null && !account.matches("[0-9]{12,19}")) {
            tx.tvr.setTag(DataTag.PAN_LENGTH_INVALID);
        } else if ("Card".equals(mop.type) && mop.expirationDate != null && !luhn(account)) {
            tx.tvr.setTag(DataTag.LUHN_KEY_INVALID);
        } else if ("Card".equals(mop.type) && mop.expirationDate != null && expired(mop.expirationDate)) {
            tx.tvr.setTag(DataTag.CARD_EXPIRED);
        } else if (type.equals(MessageTypeEnumeration.REVERSAL.toString()) && original(tx, account) == null) {
            tx.tvr.setTag(DataTag.TRANSACTION_NOT_FOUND);
        } else if (type.equals(MessageTypeEnumeration.REVERSAL.toString()) && "VOIDED".equals(original(tx, account).status)) {
            tx.tvr.setTag(DataTag.ALREADY_VOIDED);
        } else {
            tx.declined = false;
            tx.referral = !type.equals(MessageTypeEnumeration.REVERSAL.toString())
                    && !type.equals(MessageTypeEnumeration.REFUND.toString()) && tx.amount > number(merchant, "floorLimit");
            if (type.equals(MessageTypeEnumeration.REVERSAL.toString())) {
                tx.refTrxId = original(tx, account).merchantTrxId;
            }
        }
        if (mop.expirationDate != null && mop.expirationDate.matches("[0-9]{4}")) {
            Calendar end = Calendar.getInstance();
            end.clear();
            end.set(2000 + Integer.parseInt(mop.expirationDate.substring(2)), Integer.parseInt(mop.expirationDate.substring(0, 2)) - 1, 1);
            end.set(Calendar.DAY_OF_MONTH, end.getActualMaximum(Calendar.DAY_OF_MONTH));
            tx.expiry = localTime(end.getTimeInMillis());
        }
        if (tx.merchantTrxId == null) {
            tx.merchantTrxId = tx.id;
        }
        tx.account = account;
        pending.put(tx.id, tx);
        return tx;
    }

    private static String merchantTrxId(TransactionIdentifierData ids) {
        return ids == null || ids.merchantTransactionIdentifier == null || ids.merchantTransactionIdentifier.transactionIdentifier == null
                || ids.merchantTransactionIdentifier.transactionIdentifier.isEmpty() ? null
                : ids.merchantTransactionIdentifier.transactionIdentifier;
    }

    private static boolean luhn(String pan) {
        int sum = 0;
        for (int i = 0; i < pan.length(); i++) {
            int digit = pan.charAt(pan.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        return sum % 10 == 0;
    }

    /** Expiry "MMAA": expired once its month is over. */
    private static boolean expired(String expiry) {
        if (!expiry.matches("(0[1-9]|1[0-2])[0-9]{2}")) {
            return true;
        }
        int month = (2000 + Integer.parseInt(expiry.substring(2))) * 12 + Integer.parseInt(expiry.substring(0, 2));
        Calendar today = Calendar.getInstance();
        return month < today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH) + 1;
    }

    /** The accepted debit a reversal cancels: by reference when given, else the last one with the same account and amount. */
    private Tx original(Tx reversal, String account) {
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Tx tx = transactions.get(i);
            boolean debit = tx.type.equals(MessageTypeEnumeration.DEBIT.toString())
                    || tx.type.equals(MessageTypeEnumeration.DEBIT_DIFFERED.toString());
            boolean same = reversal.refTrxId != null ? reversal.refTrxId.equals(tx.merchantTrxId)
                    : account.equals(tx.account) && reversal.amount == tx.amount;
            if (debit && same && tx.merchant.equals(reversal.merchant) && !"REFUSED".equals(tx.status)) {
                return tx;
            }
        }
        return null;
    }

    private void completion(Tx tx, TransactionData td, TlvParser in, XPDEResponse response) {
        pending.remove(tx.id);
        byte[] asked = tag(in, RESULT);
        boolean accepted = !tx.declined && !tx.referral && asked != null && TlvParser.toInt(asked) == 1;
        tx.status = accepted ? "ACCEPTED" : "REFUSED";
        if (accepted && tx.type.equals(MessageTypeEnumeration.REVERSAL.toString())) {
            original(tx, tx.account).status = "VOIDED";
        }
        if (tx.type.equals(MessageTypeEnumeration.INITIAL_RESERVATION.toString())) {
            tx.reservationRef = td.retrievalReferenceData != null && td.retrievalReferenceData.reservationReference != null
                    ? td.retrievalReferenceData.reservationReference : tx.merchantTrxId;
        }
        store(tx);
        TransactionData out = transactionData(tx, td);
        TlvEncoder appTags = new TlvEncoder();
        appTags.put(RESULT, accepted ? "01" : "02");
        appTags.put(TVR, tx.tvr.toString());
        appTags.putText(AMOUNT_TEXT, amountText(tx.amount, tx.fraction) + " " + tx.currency);
        appTags.put(CVM_REQUIRED, false);
        tickets(tx, in, appTags, "");
        out.appTags = appTags.toString();
        add(response, out);
        status(response, accepted ? SUCCESS : REFUSED);
    }

    /** Keeps a finished transaction; an accepted one joins the open session of its application. */
    private void store(Tx tx) {
        if ("ACCEPTED".equals(tx.status)) {
            Session session = null;
            for (Session candidate : sessions) {
                if (!candidate.closed && candidate.merchant.equals(tx.merchant) && candidate.app.equals(tx.app)) {
                    session = candidate;
                }
            }
            if (session == null) {
                session = new Session();
                session.merchant = tx.merchant;
                session.app = tx.app;
                session.sysTime = tx.sysTime;
                session.localTime = tx.localTime;
                for (Session other : sessions) {
                    if (other.merchant.equals(tx.merchant) && other.app.equals(tx.app)) {
                        session.number = Math.max(session.number, other.number);
                    }
                }
                session.number++;
                sessions.add(session);
            }
            tx.session = session.number;
        }
        transactions.add(tx);
    }

    /** The transaction data of an answer: context, amount, identifiers, mean of payment, user. */
    private static TransactionData transactionData(Tx tx, TransactionData td) {
        TransactionData out = new TransactionData();
        out.context = new Context();
        out.context.merchantIdentifier = tx.merchant;
        out.context.storeIdentifier = tx.store;
        out.context.posNumber = tx.pos;
        out.context.applicationIdentifier = tx.app;
        out.transactionAmount = new AmountData();
        out.transactionAmount.amount = BigDecimal.valueOf(tx.amount);
        out.transactionAmount.currencyFraction = BigDecimal.valueOf(tx.fraction);
        out.transactionAmount.currencyAlpha = tx.currency;
        out.transactionAmount.amountAlpha = amountText(tx.amount, tx.fraction);
        out.transactionIdentifierData = identifiers(tx.merchantTrxId, tx.id, tx.localTime);
        if (tx.refTrxId != null) {
            out.referenceTransactionIdentifierData = identifiers(tx.refTrxId, null, null);
        }
        MeanOfPayment mop = new MeanOfPayment();
        mop.type = tx.mopType;
        mop.entryMode = tx.entryMode;
        mop.identifier = tx.masked;
        mop.maskedAccountIdentifier = tx.masked;
        mop.expirationDate = tx.expiry;
        out.customer = new Customer();
        out.customer.meanOfPaymentList = new ArrayList<MeanOfPayment>();
        out.customer.meanOfPaymentList.add(mop);
        out.user = td.user;
        return out;
    }

    private static TransactionIdentifierData identifiers(String merchantTrxId, String paymentId, String localTime) {
        TransactionIdentifierData ids = new TransactionIdentifierData();
        if (merchantTrxId != null) {
            ids.merchantTransactionIdentifier = new SystemTransactionIdentifier();
            ids.merchantTransactionIdentifier.transactionIdentifier = merchantTrxId;
        }
        if (paymentId != null || localTime != null) {
            ids.paymentTransactionIdentifier = new SystemTransactionIdentifier();
            ids.paymentTransactionIdentifier.transactionIdentifier = paymentId;
            ids.paymentTransactionIdentifier.transactionLocalTime = localTime;
        }
        return ids;
    }

    /** 1250 with fraction 2 gives "12,50". */
    private static String amountText(long amount, int fraction) {
        return fraction <= 0 ? Long.toString(amount) : BigDecimal.valueOf(amount, fraction).toPlainString().replace('.', ',');
    }

    // ---------------------------------------------------------------- tickets and reprints

    /** Adds the ticket copies the request's receipt block (FFE36D) asks for; without one, the customer ticket. */
    private void tickets(Tx tx, TlvParser in, TlvEncoder appTags, String title) {
        byte[] block = tag(in, RECEIPT);
        TlvParser receipt = block == null ? new TlvParser() : new TlvParser(block);
        byte[] copies = tag(receipt, RECEIPT_COPIES);
        BitMask mask = new BitMask(copies == null ? 0 : TlvParser.toLong(copies));
        if (copies == null || mask.isBitSet(ReceiptCopyType.CUSTOMER.bit)) {
            appTags.putText(TICKET, base64(ticket(tx, receipt, title + "TICKET CLIENT")));
        }
        if (mask.isBitSet(ReceiptCopyType.CUSTOMER_HANDWRITTEN.bit)) {
            appTags.putText(TICKET_A, base64(ticket(tx, receipt, title + "TICKET CLIENT A SIGNER")));
        }
        if (mask.isBitSet(ReceiptCopyType.SMS_TICKET.bit)) {
            appTags.putText(TICKET_B, base64(ticket(tx, receipt, title + "TICKET SMS")));
        }
        if (mask.isBitSet(ReceiptCopyType.MERCHANT.bit)) {
            appTags.putText(TICKET_C, base64(ticket(tx, receipt, title + "TICKET COMMERCANT")));
        }
    }

    private String ticket(Tx tx, TlvParser receipt, String copy) {
        List<String> lines = new ArrayList<String>();
        lines.add(get(tx.merchant, "label"));
        lines.add(tx.localTime.replace('T', ' '));
        lines.add(tx.type.toUpperCase() + " " + (tx.app == null ? "" : tx.app));
        lines.add(tx.masked);
        lines.add("MONTANT " + amountText(tx.amount, tx.fraction) + " " + tx.currency);
        lines.add("ACCEPTED".equals(tx.status) || "VOIDED".equals(tx.status) || "CLOSED".equals(tx.status) ? "ACCEPTE" : "REFUSE");
        if (tx.authCode != null) {
            lines.add("AUTO " + tx.authCode);
        }
        lines.add("REF " + tx.merchantTrxId);
        lines.add(copy);
        return page(lines, receipt);
    }

    /** Lays lines out as the receipt block asks: width DFE270 (default 40), TEXT or HTML (DFE36E). */
    private static String page(List<String> lines, TlvParser receipt) {
        byte[] width = tag(receipt, RECEIPT_WIDTH);
        byte[] format = tag(receipt, RECEIPT_FORMAT);
        int columns = width == null ? 40 : TlvParser.toInt(width);
        boolean html = format != null && new String(format, StandardCharsets.UTF_8).equals("HTML");
        StringBuilder text = new StringBuilder(html ? "<html><body>" : "");
        for (String line : lines) {
            for (String part : String.valueOf(line).split("\n")) {
                text.append(part.length() > columns ? part.substring(0, columns) : part).append(html ? "<br/>" : "\n");
            }
        }
        return text.append(html ? "</body></html>" : "").toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** E-mail (or SMS) of a document to the contact the request carries, if any. */
    private void send(TransactionData td, String document) {
        PersonDetails contact = td.customer == null ? null : td.customer.personDetails;
        if (contact != null && contact.email != null) {
            outbox.add("EMAIL " + contact.email + ": " + document);
        } else if (contact != null && contact.primaryPhone != null) {
            outbox.add("SMS " + contact.primaryPhone + ": " + document);
        }
    }

    private void reprint(String merchant, TransactionData td, XPDEResponse response) {
        TransactionIdentifierData ids = td.transactionIdentifierData;
        String id = merchantTrxId(ids);
        String time = ids == null || ids.paymentTransactionIdentifier == null ? null : ids.paymentTransactionIdentifier.transactionLocalTime;
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Tx tx = transactions.get(i);
            if (tx.merchant.equals(merchant) && tx.merchantTrxId.equals(id) && (time == null || time.isEmpty() || time.equals(tx.localTime))) {
                answerTickets(tx, td, response, "DUPLICATA ");
                return;
            }
        }
        status(response, REFUSED);
    }

    private void reprintLast(String merchant, TransactionData td, XPDEResponse response) {
        BigDecimal pos = td.context == null ? null : td.context.posNumber;
        for (int i = transactions.size() - 1; i >= 0; i--) {
            Tx tx = transactions.get(i);
            if (tx.merchant.equals(merchant) && (pos == null || pos.equals(tx.pos))) {
                answerTickets(tx, td, response, "DUPLICATA ");
                return;
            }
        }
        status(response, REFUSED);
    }

    private void answerTickets(Tx tx, TransactionData td, XPDEResponse response, String title) {
        TlvParser in = tags(td.appTags);
        TransactionData out = transactionData(tx, td);
        TlvEncoder appTags = new TlvEncoder();
        boolean accepted = !"REFUSED".equals(tx.status);
        appTags.put(RESULT, accepted ? "01" : "02");
        appTags.put(TVR, tx.tvr.toString());
        appTags.putText(AMOUNT_TEXT, amountText(tx.amount, tx.fraction) + " " + tx.currency);
        tickets(tx, in, appTags, title);
        out.appTags = appTags.toString();
        add(response, out);
        send(td, ticket(tx, new TlvParser(), title + "TICKET CLIENT"));
    }

    // ---------------------------------------------------------------- closing payment (end of a reservation)

    private void closingPayment(String merchant, TransactionData td, XPDEResponse response) {
        String reference = td.retrievalReferenceData == null ? null : td.retrievalReferenceData.reservationReference;
        byte[] pinAttempt = tag(tags(td.appTags), PIN_ATTEMPT);
        Tx reservation = null;
        for (Tx tx : transactions) {
            if (tx.merchant.equals(merchant) && "ACCEPTED".equals(tx.status) && tx.reservationRef != null && tx.reservationRef.equals(reference)) {
                reservation = tx;
            }
        }
        Tx tx = new Tx();
        tx.id = String.format("P%08d", ++counter);
        tx.merchant = merchant;
        tx.type = MessageTypeEnumeration.DEBIT.toString();
        tx.sysTime = System.currentTimeMillis();
        tx.localTime = localTime(tx.sysTime);
        tx.tvr = new ByteFlagSet();
        tx.amount = td.transactionAmount == null || td.transactionAmount.amount == null ? 0 : td.transactionAmount.amount.longValue();
        tx.fraction = td.transactionAmount == null || td.transactionAmount.currencyFraction == null ? 2
                : td.transactionAmount.currencyFraction.intValue();
        tx.currency = td.transactionAmount == null ? null : td.transactionAmount.currencyAlpha;
        tx.mode = pinAttempt != null && TlvParser.toInt(pinAttempt) == 2 ? "NO_SHOW" : "CLOSING";
        tx.login = td.user == null ? null : td.user.uid;
        tx.pos = td.context == null ? null : td.context.posNumber;
        tx.store = td.context == null ? null : td.context.storeIdentifier;
        if (reservation == null) {
            tx.tvr.setTag(DataTag.TRANSACTION_NOT_FOUND);
            tx.status = "REFUSED";
            tx.merchantTrxId = reference;
            tx.masked = "";
        } else {
            if (tx.amount > reservation.amount) {
                tx.tvr.setTag(DataTag.AMOUNT_TOO_HIGH);
                tx.status = "REFUSED";
            } else {
                tx.status = "ACCEPTED";
                reservation.status = "CLOSED";
            }
            tx.merchantTrxId = reservation.merchantTrxId;
            tx.refTrxId = reservation.merchantTrxId;
            tx.masked = reservation.masked;
            tx.mopType = reservation.mopType;
            tx.entryMode = reservation.entryMode;
            tx.account = reservation.account;
            tx.app = reservation.app;
            tx.store = reservation.store;
            tx.pos = reservation.pos;
            store(tx);
        }
        String ticket = ticket(tx, new TlvParser(), "TICKET CLIENT");
        response.responseBody.printOutput = new PrintOutput();
        response.responseBody.printOutput.content = base64(ticket);
        TlvEncoder appTags = new TlvEncoder();
        appTags.put(RESULT, "ACCEPTED".equals(tx.status) ? "01" : "02");
        appTags.put(TVR, tx.tvr.toString());
        appTags.putText(AMOUNT_TEXT, amountText(tx.amount, tx.fraction) + " " + tx.currency);
        appTags.putText(TICKET, base64(ticket));
        TransactionData out = transactionData(tx, td);
        out.appTags = appTags.toString();
        add(response, out);
        status(response, "ACCEPTED".equals(tx.status) ? SUCCESS : REFUSED);
    }

    // ---------------------------------------------------------------- reports

    private void report(String merchant, String sub, TransactionData td, XPDEResponse response) {
        List<String> lines = new ArrayList<String>();
        lines.add(get(merchant, "label"));
        lines.add(localTime(System.currentTimeMillis()).replace('T', ' '));
        if (sub.equals("HardwareReport")) {
            lines.add("RAPPORT MATERIEL");
            lines.add("COMMERCANT " + merchant);
            lines.add("MAGASIN " + (td.context == null ? "" : td.context.storeIdentifier));
            lines.add("POS " + (td.context == null ? "" : td.context.posNumber));
            lines.add("UTILISATEUR " + (td.user == null ? "" : td.user.uid));
            lines.add("TRANSACTIONS " + transactions.size());
        } else if (sub.equals("SummaryReport") || sub.equals("ReconciliationReport")) {
            String app = td.context == null ? null : td.context.applicationIdentifier;
            boolean found = false;
            for (Session session : sessions) {
                boolean wanted = td.sessionNumber != null
                        ? td.sessionNumber.equals(Integer.toString(session.number)) && session.app.equals(app) : !session.closed;
                if (session.merchant.equals(merchant) && wanted) {
                    found = true;
                    Map<String, String> totals = sessionRow(session);
                    lines.add((sub.equals("SummaryReport") ? "TOTAUX " : td.sessionNumber != null ? "SESSION " : "TELECOLLECTE ") + session.app + " "
                            + session.number);
                    lines.add("DEBITS " + totals.get("nbDebit") + " " + totals.get("totalAmountDebit"));
                    lines.add("ANNULATIONS " + totals.get("nbReversalDebit") + " " + totals.get("totalAmountReversalDebit"));
                    lines.add("CREDITS " + totals.get("nbRefund") + " " + totals.get("totalAmountRefund"));
                    if (sub.equals("ReconciliationReport") && td.sessionNumber == null) {
                        session.closed = true;
                    }
                }
            }
            if (!found && td.sessionNumber != null) {
                status(response, REFUSED);
                return;
            }
            if (!found) {
                lines.add("AUCUNE TRANSACTION");
            }
        } else {
            status(response, REFUSED);
            return;
        }
        byte[] block = tag(tags(td.appTags), RECEIPT);
        String text = page(lines, block == null ? new TlvParser() : new TlvParser(block));
        response.responseBody.printOutput = new PrintOutput();
        response.responseBody.printOutput.content = base64(text);
        send(td, text);
    }

    // ---------------------------------------------------------------- GetData views

    private void getData(GetDataRequest request, TransactionData td, XPDEResponse response) {
        List<Map<String, String>> records = new ArrayList<Map<String, String>>();
        if (request == null) {
            status(response, ERROR);
            return;
        }
        if ("View_Merchant".equals(request.viewName)) {
            for (String merchant : data.stringPropertyNames()) {
                if (merchant.startsWith("merchant.") && merchant.endsWith(".label")) {
                    String id = merchant.substring(9, merchant.length() - 6);
                    Map<String, String> record = new LinkedHashMap<String, String>();
                    record.put("idMerchant", id);
                    record.put("merchantIdentifier", id);
                    record.put("merchantLabel", get(id, "label"));
                    record.put("brandLabel", get(id, "brand"));
                    records.add(record);
                }
            }
        } else {
            if (td.user == null || td.user.uid == null) {
                status(response, REFUSED, 60);
                return;
            }
            if (badToken(td, response)) {
                return;
            }
            String merchant = data.getProperty("user." + td.user.uid + ".merchant");
            if ("View_Transaction".equals(request.viewName)) {
                for (Tx tx : transactions) {
                    if (tx.merchant.equals(merchant)) {
                        records.add(transactionRow(tx));
                    }
                }
            } else if ("View_Session".equals(request.viewName)) {
                String app = td.context == null ? null : td.context.applicationIdentifier;
                for (Session session : sessions) {
                    if (session.merchant.equals(merchant) && (app == null || app.equals(session.app))) {
                        records.add(sessionRow(session));
                    }
                }
            } else {
                status(response, REFUSED);
                return;
            }
        }
        if (request.filterData != null) {
            for (FilterValue filter : request.filterData.filterValueList) {
                for (RowField field : filter.fieldList) {
                    if (filter.condition == FilterCriteriaEnumeration.DESC_ORDER) {
                        Collections.sort(records, (a, b) -> compare(b.get(field.id), a.get(field.id)));
                    } else {
                        List<Map<String, String>> kept = new ArrayList<Map<String, String>>();
                        for (Map<String, String> record : records) {
                            int order = compare(record.get(field.id), field.val);
                            if (filter.condition == FilterCriteriaEnumeration.EQUALS ? order == 0 && record.containsKey(field.id) : order >= 0) {
                                kept.add(record);
                            }
                        }
                        records = kept;
                    }
                }
            }
        }
        int start = request.startRecordNumber == null || request.startRecordNumber < 0 ? 0 : request.startRecordNumber;
        int max = request.maxRecords == null || request.maxRecords <= 0 ? Integer.MAX_VALUE : request.maxRecords;
        List<Row> rows = new ArrayList<Row>();
        for (int i = start; i < records.size() && rows.size() < max; i++) {
            List<String> fields = new ArrayList<String>();
            for (Map.Entry<String, String> entry : records.get(i).entrySet()) {
                fields.add(entry.getKey());
                fields.add(entry.getValue());
            }
            rows.add(row(fields.toArray(new String[0])));
        }
        response.responseBody.getDataResponse = rows(rows);
    }

    /** Numbers compare as numbers, other text as text; a missing value is the smallest. */
    private static int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private Map<String, String> transactionRow(Tx tx) {
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("merchantTransactionIdentifier", tx.merchantTrxId);
        record.put("transactionType", tx.type);
        record.put("transactionAmountFormated", amountText(tx.amount, tx.fraction) + " " + tx.currency);
        record.put("transactionStatus", tx.status);
        record.put("transactionAppliLocalTime", tx.localTime);
        record.put("transactionSystemGMTTimeMS", Long.toString(tx.sysTime));
        record.put("login", tx.login);
        record.put("scheme", tx.app == null ? null : tx.app.split("_")[Math.max(0, tx.app.split("_").length - 2)]);
        record.put("terminal", tx.pos == null ? null : tx.pos.toPlainString());
        record.put("realisationMode", tx.mode);
        boolean uploaded = false;
        for (Session session : sessions) {
            uploaded |= session.closed && session.merchant.equals(tx.merchant) && session.app.equals(tx.app) && session.number == tx.session;
        }
        record.put("transactionUploadStatus", tx.session == 0 ? null : uploaded ? "UPLOADED" : "PENDING");
        record.put("transactionAmount", Long.toString(tx.amount));
        record.put("transactionCurrencyAlpha", tx.currency);
        return record;
    }

    private Map<String, String> sessionRow(Session session) {
        long[] totals = new long[6];
        String currency = "";
        int fraction = 2;
        for (Tx tx : transactions) {
            if (tx.session == session.number && tx.merchant.equals(session.merchant) && session.app.equals(tx.app)) {
                int kind = tx.type.equals(MessageTypeEnumeration.REVERSAL.toString()) ? 1
                        : tx.type.equals(MessageTypeEnumeration.REFUND.toString()) ? 2
                        : tx.type.equals(MessageTypeEnumeration.INITIAL_RESERVATION.toString()) ? -1 : 0;
                if (kind >= 0) {
                    totals[kind * 2]++;
                    totals[kind * 2 + 1] += tx.amount;
                    currency = " " + tx.currency;
                    fraction = tx.fraction;
                }
            }
        }
        Map<String, String> record = new LinkedHashMap<String, String>();
        record.put("sessionNumber", Integer.toString(session.number));
        record.put("applicationIdentifier", session.app);
        record.put("sessionAppliLocalTime", session.localTime);
        record.put("sessionSystemGMTTimeMS", Long.toString(session.sysTime));
        record.put("status", session.closed ? "CLOSED" : "OPEN");
        record.put("nbDebit", Long.toString(totals[0]));
        record.put("totalAmountDebit", amountText(totals[1], fraction) + currency);
        record.put("nbReversalDebit", Long.toString(totals[2]));
        record.put("totalAmountReversalDebit", amountText(totals[3], fraction) + currency);
        record.put("nbRefund", Long.toString(totals[4]));
        record.put("totalAmountRefund", amountText(totals[5], fraction) + currency);
        return record;
    }

    /** A row from id, value, id, value, ... */
    private static Row row(String[] fields) {
        Row row = new Row();
        for (int i = 0; i + 1 < fields.length; i += 2) {
            RowField field = new RowField();
            field.id = fields[i];
            field.val = fields[i + 1];
            row.fieldList.add(field);
        }
        return row;
    }

    private static GetDataResponse rows(List<Row> rows) {
        GetDataResponse getDataResponse = new GetDataResponse();
        getDataResponse.body = new GetDataBody();
        getDataResponse.body.rowList.addAll(rows);
        return getDataResponse;
    }
}
