// Stand-in for an AllPos payment terminal (a device, not available here). It listens on 127.0.0.1
// (port 8888, or the one given) and speaks NSP through the project's own NspProtocol and NepMessage
// (blocks, CRC, ACK/NAK). Each PosRequest gets a PosStatus first, then a PosResponse computed from
// its fields and the terminal's state (session token, approved debits, offline transaction count).
// Before answering a transaction it can post a PosDisplay or a PosQuestion to the app (the answer
// decides), and it reports an abort (PosAbort) of a request it holds. When the login gave an http(s)
// URL, it relays through the app (SrvRequest CallWS) XPDE messages built with the project's xpde
// classes: the login of the user, whose server token becomes the session token, and each payment
// (OpenTransaction, Authorization when the server asks a referral, Completion), whose server
// decision it takes; a payment the server does not answer is approved offline.
package standin.allpos;

import com.sylavex.NepMessage;
import com.sylavex.NepWebClient;
import com.sylavex.NspProtocol;
import com.sylavex.PhysicalInterface;
import com.sylavex.TlvEncoder;
import com.sylavex.TlvHeader;
import com.sylavex.TlvParser;
import com.sylavex.common.nepsa.xml.simplexml.MyEnumTransform;
import com.sylavex.common.nepsa.xml.simplexml.xpde.AmountData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.MessageHeader;
import com.sylavex.common.nepsa.xml.simplexml.xpde.RequestBody;
import com.sylavex.common.nepsa.xml.simplexml.xpde.ResultEnumeration;
import com.sylavex.common.nepsa.xml.simplexml.xpde.SystemTransactionIdentifier;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.TransactionIdentifierData;
import com.sylavex.common.nepsa.xml.simplexml.xpde.User;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDERequest;
import com.sylavex.common.nepsa.xml.simplexml.xpde.XPDEResponse;

import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.transform.Matcher;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AllPosTerminal implements Closeable {

	public static final int DEFAULT_PORT = 8888;

	/** XPDE TLV tags: payment result (01 accepted) and the server's referral flag. */
	private static final int RESULT = 0xDFE219, REFERRAL = 0xDFE14D;
	/** Writes XPDE XML as NepWebClient does and the NepWeb server reads it; answers are read with NepWebClient.deserialize. */
	private static final Persister XPDE = new Persister((Matcher) type -> type.isEnum() ? new MyEnumTransform(type) : null);

	/** Text posted as a PosDisplay before a transaction is answered (null: none). */
	public volatile String displayText;
	/** Question (options OUI / NON) posted before a transaction is answered; only OUI lets it go on. */
	public volatile String questionText;
	/** When set, requests get their PosStatus but no answer; a PosAbort then reports the abort. */
	public volatile boolean silent;
	/** Transactions approved without reaching the server (no relay, or the relay failed). */
	public volatile int offlineCount;

	/** "MESSAGE_NAME/MESSAGE_TYPE" of each message received, in order. */
	public final List<String> received = new CopyOnWriteArrayList<String>();
	/** Text (or image) last shown for an EftDisplay request. */
	public volatile String shownText;

	private final ServerSocket server;
	private volatile Link link;
	private volatile boolean closed;

	private String token;
	private String webServiceUrl;
	private String user;
	private int sessions;
	private int authorizations;
	private final Map<String, Long> debits = new HashMap<String, Long>();
	private NepMessage held;

	public AllPosTerminal(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread thread = new Thread(this::serve, "allpos-terminal");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws Exception {
		new AllPosTerminal(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		Thread.currentThread().join();
	}

	/** True while an app is connected. */
	public boolean isConnected() {
		Link l = link;
		return l != null && !l.eof;
	}

	@Override
	public void close() throws IOException {
		closed = true;
		server.close();
		if (link != null) {
			link.close2();
		}
	}

	private void serve() {
		while (!closed) {
			try (Socket socket = server.accept()) {
				link = new Link(socket);
				NspProtocol nsp = new NspProtocol(link);
				while (!closed && !link.eof) {
					NepMessage message = next(nsp, 100);
					if (message != null) {
						handle(nsp, message);
					}
				}
			} catch (IOException e) {
				// closed, or the app dropped the link: wait for the next one
			}
		}
	}

	/** The next message within timeoutMs, or null. */
	private NepMessage next(NspProtocol nsp, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!link.isDataAvailable(1)) {
			if (link.eof || closed || System.currentTimeMillis() > end) {
				return null;
			}
		}
		byte[] raw = nsp.receive(1000);
		if (raw == null) {
			return null;
		}
		NepMessage message = new NepMessage();
		message.message = new String(raw, StandardCharsets.ISO_8859_1);
		received.add(message.getField("MESSAGE_NAME") + "/" + message.getField("MESSAGE_TYPE"));
		return message;
	}

	private static void send(NspProtocol nsp, NepMessage message) {
		nsp.send3(message.message.getBytes(StandardCharsets.ISO_8859_1));
	}

	private static NepMessage message(String name, String type, String id) {
		NepMessage message = new NepMessage();
		message.setField("MESSAGE_NAME", name);
		message.setField("MESSAGE_TYPE", type);
		message.setField("MESSAGE_ID", id);
		return message;
	}

	private void handle(NspProtocol nsp, NepMessage request) {
		String name = request.getField("MESSAGE_NAME");
		if ("PosAbort".equals(name) && held != null) {
			NepMessage abort = message("PosResponse", "Abort", held.getField("MESSAGE_ID"));
			abort.setField("GLOBAL_STATUS", "2");
			held = null;
			send(nsp, abort);
		} else if ("PosRequest".equals(name)) {
			NepMessage status = message("PosStatus", request.getField("MESSAGE_TYPE"), request.getField("MESSAGE_ID"));
			status.setField("GLOBAL_STATUS", "1");
			send(nsp, status);
			if (silent) {
				held = request;
			} else {
				send(nsp, answer(nsp, request));
			}
		}
		// PosStatus, EftResponse and SrvResponse outside an exchange are only recorded
	}

	private NepMessage answer(NspProtocol nsp, NepMessage request) {
		String type = request.getField("MESSAGE_TYPE");
		NepMessage response = message("PosResponse", type, request.getField("MESSAGE_ID"));
		String status = "1";
		if ("Login".equals(type)) {
			String user = request.getField("USER");
			String password = request.getField("PASSWORD");
			if (user == null || user.isEmpty() || password == null || password.isEmpty()) {
				status = "2";
			} else {
				this.user = user;
				webServiceUrl = request.getField("WEB_SERVICE_URL");
				token = online() ? serverLogin(nsp, password)
						: Integer.toHexString((user + ";" + request.getField("MERCHANT_CODE") + ";" + ++sessions).hashCode());
				if (token == null) {
					status = "2";
				} else {
					response.setField("TOKEN", token);
					response.setField("CURRENCY_CODE", "978");
					response.setField("CURRENCY_FRACTION", "2");
					response.setField("CURRENCY_ALPHA", "EUR");
					response.setField("OFFLINE_TRS_COUNT", Integer.toString(offlineCount));
				}
			}
		} else if ("Logout".equals(type)) {
			token = null;
			response.setField("OFFLINE_TRS_COUNT", Integer.toString(offlineCount));
		} else if ("Status".equals(type)) {
			response.setField("SUB_MESSAGE_TYPE", request.getField("SUB_MESSAGE_TYPE"));
			response.setField("TERMINAL_SUPPLIER", "Stand-in");
			response.setField("TERMINAL_MODEL", "AllPos-SI");
			response.setField("TERMINAL_SN", "SI" + server.getLocalPort());
			response.setField("CLIENT_VERSION", "1.0");
			response.setField("TERMINAL_FW", "1.0");
			response.setField("OFFLINE_TRS_COUNT", Integer.toString(offlineCount));
		} else if ("EftDisplay".equals(type)) {
			shownText = request.getField("TEXT") != null ? request.getField("TEXT") : request.getField("IMAGE");
			status = shownText != null ? "1" : "4";
		} else {
			status = transaction(nsp, request, response);
		}
		response.setField("GLOBAL_STATUS", status);
		return response;
	}

	/** Debit, InitialReservation, Refund and Reversal; returns the global status. */
	private String transaction(NspProtocol nsp, NepMessage request, NepMessage response) {
		String type = request.getField("MESSAGE_TYPE");
		String id = request.getField("MERCHANT_TRS_ID");
		String ref = request.getField("REF_MERCHANT_TRS_ID");
		String sentToken = request.getField("TOKEN");
		if (token == null || (sentToken != null && !sentToken.equals(token))) {
			return "2";
		}
		long amount;
		try {
			amount = Long.parseLong(request.getField("AMOUNT"));
		} catch (RuntimeException e) {
			return "4";
		}
		if (displayText != null) {
			interact(nsp, request, "PosDisplay", displayText);
		}
		if (questionText != null) {
			NepMessage answer = interact(nsp, request, "PosQuestion", questionText);
			if (answer == null || !"1".equals(answer.getField("GLOBAL_STATUS")) || !"OUI".equals(answer.getField("INPUT_TEXT"))) {
				return "2";
			}
		}
		if ("Debit".equals(type) || "InitialReservation".equals(type)) {
			if (amount <= 0) {
				return "2";
			}
		} else if ("Refund".equals(type)) {
			if (amount <= 0) {
				return "2";
			}
		} else if ("Reversal".equals(type)) {
			Long debit = ref == null ? null : debits.get(ref);
			if (debit == null) {
				return "2";
			}
			amount = debit;
		} else {
			return "4";
		}
		Boolean accepted = online() ? authorize(nsp, request, amount) : null;
		if (Boolean.FALSE.equals(accepted)) {
			return "2";
		} else if (accepted == null) {
			offlineCount++;
		}
		if ("Reversal".equals(type)) {
			debits.remove(ref);
		} else if (id != null && !"Refund".equals(type)) {
			debits.put(id, amount);
		}
		response.setField("AUTHORIZATION_NUMBER", String.format("%06d", ++authorizations));
		response.setField("POS_FINAL_AMOUNT", Long.toString(amount));
		if (id != null) {
			response.setField("MERCHANT_TRS_ID", id);
		}
		if (ref != null) {
			response.setField("REF_MERCHANT_TRS_ID", ref);
		}
		response.setField("HOLDER_TICKET", type + " " + amount + " " + request.getField("CURRENCY_ALPHA") + " AUTO " + String.format("%06d", authorizations));
		response.setField("OFFLINE_TRS_COUNT", Integer.toString(offlineCount));
		return "1";
	}

	/** Posts an EftRequest and waits (30 s at most) for the app's EftResponse. */
	private NepMessage interact(NspProtocol nsp, NepMessage request, String type, String text) {
		NepMessage eftRequest = message("EftRequest", type, request.getField("MESSAGE_ID"));
		eftRequest.setField("TEXT", text);
		if ("PosQuestion".equals(type)) {
			eftRequest.setField("TIMEOUT", "30000");
			for (String option : new String[] { "OUI", "NON" }) {
				eftRequest.setField("INPUT_TEXT", option);
				eftRequest.setField("AUTH_NEEDED", "0");
			}
		}
		send(nsp, eftRequest);
		return await(nsp, "EftResponse", 30000);
	}

	private boolean online() {
		return webServiceUrl != null && webServiceUrl.startsWith("http");
	}

	/** Logs the user in on the server; the server's session token, or null when refused or not answered. */
	private String serverLogin(NspProtocol nsp, String password) {
		TransactionData td = new TransactionData();
		td.user = new User();
		td.user.uid = user;
		td.user.passwd = password;
		XPDEResponse answer = relay(nsp, "Login", null, td);
		return accepted(answer) ? answer.responseBody.transactionDataList.get(0).user.token : null;
	}

	/** Runs the payment on the server: true accepted, false refused, null when the server did not answer. */
	private Boolean authorize(NspProtocol nsp, NepMessage request, long amount) {
		String type = request.getField("MESSAGE_TYPE");
		TransactionData td = new TransactionData();
		td.user = new User();
		td.user.uid = user;
		td.user.token = token;
		td.transactionAmount = new AmountData();
		td.transactionAmount.amount = BigDecimal.valueOf(amount);
		td.transactionAmount.currencyFraction = new BigDecimal(request.getField("CURRENCY_FRACTION"));
		td.transactionAmount.currencyAlpha = request.getField("CURRENCY_ALPHA");
		td.transactionIdentifierData = identifiers(request.getField("MERCHANT_TRS_ID"));
		td.referenceTransactionIdentifierData = identifiers(request.getField("REF_MERCHANT_TRS_ID"));
		XPDEResponse answer = relay(nsp, type, "OpenTransaction", td);
		if (accepted(answer) && flag(answer, REFERRAL)) {
			td.transactionIdentifierData = answer.responseBody.transactionDataList.get(0).transactionIdentifierData;
			answer = relay(nsp, type, "Authorization", td);
		}
		if (accepted(answer)) {
			td.transactionIdentifierData = answer.responseBody.transactionDataList.get(0).transactionIdentifierData;
			TlvEncoder appTags = new TlvEncoder();
			appTags.put(RESULT, "01");
			td.appTags = appTags.toString();
			answer = relay(nsp, type, "Completion", td);
		}
		return answer == null ? null : accepted(answer);
	}

	private static TransactionIdentifierData identifiers(String merchantTransactionId) {
		if (merchantTransactionId == null) {
			return null;
		}
		TransactionIdentifierData ids = new TransactionIdentifierData();
		ids.merchantTransactionIdentifier = new SystemTransactionIdentifier();
		ids.merchantTransactionIdentifier.transactionIdentifier = merchantTransactionId;
		return ids;
	}

	private static boolean accepted(XPDEResponse answer) {
		return answer != null && answer.responseBody != null && answer.responseBody.globalStatus != null
				&& ResultEnumeration.SUCCESS.value.equals(answer.responseBody.globalStatus.result);
	}

	private static boolean flag(XPDEResponse answer, int tag) {
		String appTags = answer.responseBody.transactionDataList.get(0).appTags;
		TlvHeader header = appTags == null ? null : new TlvParser(appTags).getTag(tag);
		return header != null && TlvParser.toBoolean(header.data);
	}

	/** Sends an XPDE request to the server through the app (SrvRequest CallWS); its answer, or null when none came. */
	private XPDEResponse relay(NspProtocol nsp, String messageType, String subMessageType, TransactionData td) {
		XPDERequest request = new XPDERequest();
		request.messageHeader = new MessageHeader();
		request.messageHeader.messageType = messageType;
		request.messageHeader.subMessageType = subMessageType;
		request.requestBody = new RequestBody();
		request.requestBody.transactionDataList.add(td);
		NepMessage call = message("SrvRequest", "CallWS", null);
		call.setField("WEB_SERVICE_URL", webServiceUrl);
		call.setField("TIMEOUT", "5000");
		call.setField("SRV_MESSAGE_TYPE", messageType);
		if (subMessageType != null) {
			call.setField("SRV_SUB_MESSAGE_TYPE", subMessageType);
		}
		try {
			StringWriter xml = new StringWriter();
			XPDE.write(request, xml);
			call.setField("DATA", xml.toString());
			send(nsp, call);
			NepMessage answer = await(nsp, "SrvResponse", 7000);
			String data = answer == null || !"1".equals(answer.getField("GLOBAL_STATUS")) ? null : answer.getField("DATA");
			return data == null || data.isEmpty() ? null : NepWebClient.deserialize(data);
		} catch (Exception e) {
			return null;
		}
	}

	private NepMessage await(NspProtocol nsp, String name, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end && !link.eof && !closed) {
			NepMessage message = next(nsp, 100);
			if (message != null && name.equals(message.getField("MESSAGE_NAME"))) {
				return message;
			}
		}
		return null;
	}

	/** The accepted socket as NspProtocol's transport: receive gives 0 on timeout, -1 at the end. */
	private static final class Link implements PhysicalInterface {
		private final Socket socket;
		private final BufferedInputStream in;
		private final OutputStream out;
		volatile boolean eof;

		Link(Socket socket) throws IOException {
			this.socket = socket;
			this.in = new BufferedInputStream(socket.getInputStream());
			this.out = socket.getOutputStream();
		}

		@Override
		public int open2(String eftAddress) {
			return 1;
		}

		@Override
		public int close2() {
			try {
				socket.close();
				return 1;
			} catch (IOException e) {
				return -1;
			}
		}

		@Override
		public int send2(byte[] buffer, int len) {
			try {
				out.write(buffer, 0, len);
				out.flush();
				return len;
			} catch (IOException e) {
				eof = true;
				return -1;
			}
		}

		@Override
		public int receive(byte[] buffer, int offset, int len, int timeout) {
			try {
				socket.setSoTimeout(Math.max(1, timeout));
				int n = in.read(buffer, offset, len);
				if (n < 0) {
					eof = true;
				}
				return n;
			} catch (SocketTimeoutException e) {
				return 0;
			} catch (IOException e) {
				eof = true;
				return -1;
			}
		}

		@Override
		public boolean isDataAvailable(int timeout) {
			try {
				if (in.available() > 0) {
					return true;
				}
				socket.setSoTimeout(Math.max(1, timeout));
				in.mark(1);
				if (in.read() < 0) {
					eof = true;
					return false;
				}
				in.reset();
				return true;
			} catch (SocketTimeoutException e) {
				return false;
			} catch (IOException e) {
				eof = true;
				return false;
			}
		}

		@Override
		public int discard() {
			try {
				while (in.available() > 0) {
					in.read();
				}
				return 0;
			} catch (IOException e) {
				return -1;
			}
		}
	}
}
