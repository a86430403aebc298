/*
 * Bridges a point-of-sale link and web services through one background thread, started by the
 * constructor, that polls the physical interface every millisecond. It reads incoming frames
 * through NspProtocol and dispatches them. PosResponse and EftRequest messages are queued for
 * receiveMessage, with PosResponse acknowledged first. SrvRequest messages are forwarded to a
 * per-URL client and answered with an SrvResponse. runLock keeps that polling thread and
 * sendMessage from using the link at the same time, and messageLock guards the pending queue.
 * Server-request details, the activity timestamp and the empty-response flag are static, so they
 * are shared by every instance.
 */
package com.sylavex;

import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

public final class MessageProxy implements Runnable {

	/**
	 * Passed to receive while sendMessage waits for the acknowledgement of a PosRequest.
	 */
	private static final int MAX_MESSAGE_LENGTH = 3500;

	/**
	 * Captured from the most recent SrvRequest and read by isCompletion; clearServerState resets
	 * all three.
	 */
	private static String srvMessageType = null;
	private static String srvSubMessageType = null;
	private static String srvTrsStatus = null;

	/**
	 * Set to the current time around each link exchange, and set to 0 for the moment an
	 * SrvResponse is being written; volatile so other threads see updates.
	 */
	public static volatile long lastActivityTime = 0;
	/**
	 * Set when a forwarded call returns zero bytes, including when the call thread timed out;
	 * cleared by takeEmptyResponseFlag.
	 */
	private static boolean lastResponseEmpty = false;

	private boolean stopRequested = false;
	private final ReentrantLock runLock = new ReentrantLock();

	public final ReentrantLock messageLock = new ReentrantLock();
	public final List<NepMessage> pendingMessages = new ArrayList<NepMessage>();

	private Thread worker = null;
	/**
	 * One client per web service URL, created on first use and reused for later requests to the
	 * same URL.
	 */
	private final Map<String, NepWebClient> connections = new HashMap<String, NepWebClient>();
	private boolean sendDone;
	private NspProtocol posSender;
	private final PhysicalInterface transport;
	private boolean keepAlive;

	/**
	 * Starts the worker thread immediately, so run may begin polling before the caller receives
	 * the object.
	 */
	public MessageProxy(final PhysicalInterface physicalInterface, final boolean keepAlive) {
		posSender = new NspProtocol(physicalInterface);
		transport = physicalInterface;
		this.keepAlive = keepAlive;
		stopRequested = false;
		worker = new Thread(this);
		worker.start();
	}

	/** Clear current server state */
	public static void clearServerState() {
		srvMessageType = null;
		srvSubMessageType = null;
		srvTrsStatus = null;
	}

	/**
	 * Handles one frame read by run, with runLock held, so link writes here cannot interleave with
	 * sendMessage.
	 */
	private void dealMessage3(final NspProtocol sender, final NepMessage PosMessage) {
		lastActivityTime = System.currentTimeMillis();
		NepMessage timeoutMsg;

		final String message = PosMessage.getField("MESSAGE_NAME", 0);
		if (message == null) {
			SylavexLogger.sylavexLogger.severe("[Proxy] dealMessage() No MESSAGE_NAME !");
		} else {
			if (message.contentEquals("PosStatus")) {
				SylavexLogger.sylavexLogger.severe("[Proxy] dealMessage() PosStatus received by the proxy...");
			} else if (message.contentEquals("PosResponse") || message.contentEquals("EftRequest")) {
				// A PosResponse is acknowledged with a PosStatus that echoes its type and id with
				// GLOBAL_STATUS 1 before it is queued; an EftRequest is queued without any reply.
				if (message.contentEquals("PosResponse")) {
					// Send a PosStatus
					timeoutMsg = new NepMessage();
					timeoutMsg.setField("MESSAGE_NAME", "PosStatus");
					timeoutMsg.setField("MESSAGE_TYPE", PosMessage.getField("MESSAGE_TYPE", 0));
					timeoutMsg.setField("MESSAGE_ID", PosMessage.getField("MESSAGE_ID", 0));
					timeoutMsg.setField("GLOBAL_STATUS", "1");
					byte[] buffer;
					try {
						buffer = timeoutMsg.message.getBytes("ISO-8859-1");
					} catch (final UnsupportedEncodingException e) {
						buffer = timeoutMsg.message.getBytes();
					}
					sender.send3(buffer);
				}

				// Only the raw text is copied into a new message for the queue, which
				// receiveMessage reads in FIFO order.
				final NepMessage posMsg = new NepMessage();
				posMsg.message = PosMessage.message;
				messageLock.lock();
				pendingMessages.add(posMsg);
				messageLock.unlock();
			} else if (message.contentEquals("SrvRequest")) {
				int status = 0;
				final String messagetype = PosMessage.getField("MESSAGE_TYPE", 0);
				final String url = PosMessage.getField("WEB_SERVICE_URL", 0);
				final String timeoutString = PosMessage.getField("TIMEOUT", 0);

				String data = PosMessage.getField("DATA", 0);
				boolean isZLA = false;

				// The payload may arrive as DATA or DATA_ZLA; the reply later uses whichever field
				// name the request used.
				if (data == null) {
					data = PosMessage.getField("DATA_ZLA", 0);
					if (data != null) {
						isZLA = true;
					}
				}

				srvMessageType = PosMessage.getField("SRV_MESSAGE_TYPE", 0);
				// Sub-type and transaction status are only refreshed when SRV_MESSAGE_TYPE is
				// present, so otherwise isCompletion keeps seeing the earlier values.
				if (srvMessageType != null) {
					srvSubMessageType = PosMessage.getField("SRV_SUB_MESSAGE_TYPE", 0);
					srvTrsStatus = PosMessage.getField("SRV_TRS_STATUS", 0);
				}
				timeoutMsg = new NepMessage();
				timeoutMsg.setField("MESSAGE_NAME", "SrvResponse");
				timeoutMsg.setField("MESSAGE_TYPE", messagetype);
				if (messagetype != null && messagetype.contentEquals("CallWS")) {
					if (url != null && timeoutString != null && data != null) {
						NepWebClient ws = connections.get(url);
						if (ws == null) {
							final String[] array_url = new String[1];
							array_url[0] = url;
							ws = new NepWebClient(array_url, 1, null, keepAlive);
							connections.put(url, ws);
						}
						byte[] sendDataBytes;
						try {
							sendDataBytes = data.getBytes("ISO-8859-1");
						} catch (final UnsupportedEncodingException e) {
							sendDataBytes = data.getBytes();
						}
						// A TIMEOUT that is not an integer is logged, and the call falls back to
						// AppConstants.defaultTimeout.
						int timeout = AppConstants.defaultTimeout;
						try {
							timeout = Integer.parseInt(timeoutString);
						} catch (final Exception ex) {
							SylavexLogger.sylavexLogger.severe("[Proxy] timeout " + timeoutString + " " + ex);
						}

						byte[] receivedDataBytes = null;
						try {
							lastActivityTime = System.currentTimeMillis();
							lastResponseEmpty = false;
							receivedDataBytes = sendWithTimeout(ws, sendDataBytes, isZLA, timeout);

							lastActivityTime = System.currentTimeMillis();

							// A null result leaves status 0. An exception from sendWithTimeout is
							// caught below with the same outcome, so the reply carries
							// GLOBAL_STATUS 4. Any non-null result, even an empty one, gives
							// GLOBAL_STATUS 1.
							if (receivedDataBytes != null) {
								if (receivedDataBytes.length == 0) {
									lastResponseEmpty = true;
								}
								final String valueRsp = new String(receivedDataBytes, "ISO-8859-1");
								if (isZLA) {
									timeoutMsg.setField("DATA_ZLA", valueRsp);
								} else {
									timeoutMsg.setField("DATA", valueRsp);
								}
								status = 1;
							}
						} catch (final Exception ex) {
							SylavexLogger.sylavexLogger.severe("[Proxy] dealMessage() " + ex);
						}
					} else {
						SylavexLogger.sylavexLogger.severe("[Proxy] dealMessage() mandatory parameter missing");
					}
				} else {
					SylavexLogger.sylavexLogger.severe("[Proxy] dealMessage() bad MESSAGE_TYPE " + messagetype);
				}
				if (status != 0) {
					timeoutMsg.setField("GLOBAL_STATUS", "1");
				} else {
					timeoutMsg.setField("GLOBAL_STATUS", "4");
				}
				byte[] response;
				try {
					response = timeoutMsg.message.getBytes("ISO-8859-1");
				} catch (final UnsupportedEncodingException e) {
					response = timeoutMsg.message.getBytes();
				}
				lastActivityTime = 0;
				sender.send3(response);
				lastActivityTime = System.currentTimeMillis();
			} else {
				SylavexLogger.sylavexLogger.severe("[Proxy] dealMessage() Unknown MESSAGE_NAME: " + message);
			}
		}
	}

	/**
	 * Runs the call on an AsyncCallThread and waits up to timeout plus one second; a timeout of
	 * 30000 waits 31000 ms. A failure recorded by the thread is rethrown as a RuntimeException. A
	 * thread still running after the wait is interrupted, and an empty array is returned.
	 */
	private byte[] sendWithTimeout(final NepWebClient ws, final byte[] sendDataBytes, final boolean isZLA, final int timeout) {
		final AsyncCallThread t = new AsyncCallThread(this, ws, sendDataBytes, isZLA, timeout);
		t.start();
		long delay = timeout + 1000;
		byte[] result = null;

		try {
			t.join(delay);
		} catch (final InterruptedException e) {
			SylavexLogger.sylavexLogger.severe("send() Interrupted" + e);
		}

		if (t.failure != null) {
			SylavexLogger.sylavexLogger.severe("send() Exception during sendWithTimeout " + t.failure);
			throw new RuntimeException(t.failure);
		} else if (!t.done) {
			SylavexLogger.sylavexLogger.severe("send() sending thread is blocked ? " + t.failure);
			t.interrupt();
			result = new byte[0];
		} else {
			result = t.result;
		}

		return result;
	}

	/** Returns true if the last server request was a completion with transaction status 1 */
	public static boolean isCompletion() {
		return (srvSubMessageType != null && "Completion".contentEquals(srvSubMessageType) && srvTrsStatus != null && "1".contentEquals(srvTrsStatus));
	}

	/** returns true if the last response was size 0, and clears the flag */
	public static boolean takeEmptyResponseFlag() {
		if (lastResponseEmpty) {
			lastResponseEmpty = false;
			return true;
		} else {
			return false;
		}
	}

	private void clearMessages() {
		for (final NepMessage m : pendingMessages) {
			SylavexLogger.sylavexLogger.severe("[Proxy] clearMessageVector() this message will never be read " + m.message);
		}
		pendingMessages.clear();
	}

	/**
	 * Writes msg with runLock held, so the worker cannot read the link meanwhile. It returns -1
	 * when MESSAGE_NAME is missing or empty, 0 on a failed or refused exchange, and otherwise the
	 * result of send3.
	 */
	public final int sendMessage(final NepMessage msg) {
		int ret;
		try {
			runLock.lock();

			final String msgName = msg.getField("MESSAGE_NAME", 0);
			if (msgName != null && !msgName.isEmpty()) {
				boolean checkStatus = false;
				// A PosRequest drops every queued message and is tagged PROXY_V=1, then the method
				// waits for its acknowledgement in the loop below.
				if (msgName.contentEquals("PosRequest")) {
					checkStatus = true;
					clearMessages();
					msg.setField("PROXY_V", "1");
				}

				byte[] buffer;
				try {
					buffer = msg.message.getBytes("ISO-8859-1");
				} catch (final UnsupportedEncodingException ex) {
					buffer = msg.message.getBytes();
				}
				ret = posSender.send3(buffer);

				// The loop ends on a null read, a PosStatus or a stale PosResponse that reports
				// success; unexpected message names are logged and the loop reads again.
				while (ret > 0 && checkStatus) {
					final byte[] receiveMessage2 = posSender.receive(MAX_MESSAGE_LENGTH);
					if (receiveMessage2 == null) {
						ret = 0;
					} else {
						NepMessage PosStatus = new NepMessage();
						try {
							PosStatus.message = new String(receiveMessage2, "ISO-8859-1");
						} catch (final UnsupportedEncodingException ex) {
							PosStatus.message = new String(receiveMessage2);
						}
						String maessageNameRcv = PosStatus.getField("MESSAGE_NAME");
						boolean status;
						if (maessageNameRcv != null && maessageNameRcv.contentEquals("PosStatus")) {
							status = false;
							maessageNameRcv = PosStatus.getField("GLOBAL_STATUS");
							if (maessageNameRcv != null && maessageNameRcv.contentEquals("1")) {
								status = true;
							}
							if (status) {
								if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
									SylavexLogger.sylavexLogger.fine("[Proxy] send() Message acknowledged");
								}
								lastActivityTime = System.currentTimeMillis();
								checkStatus = false;
							} else {
								SylavexLogger.sylavexLogger.severe("[Proxy] send() Message has not been acknowledged");
								checkStatus = false;
								ret = 0;
							}
						} else if (maessageNameRcv != null && maessageNameRcv.contentEquals("PosResponse")) {
							SylavexLogger.sylavexLogger.severe("[Proxy] send() We received a response of an old request");
							final NepMessage statusReply = new NepMessage();
							statusReply.setField("MESSAGE_NAME", "PosStatus");
							statusReply.setField("MESSAGE_TYPE", PosStatus.getField("MESSAGE_TYPE"));
							statusReply.setField("MESSAGE_ID", PosStatus.getField("MESSAGE_ID"));
							statusReply.setField("GLOBAL_STATUS", "1");
							try {
								posSender.send3(statusReply.message.getBytes("ISO-8859-1"));
							} catch (final UnsupportedEncodingException ex) {
								posSender.send3(statusReply.message.getBytes());
							}
							maessageNameRcv = PosStatus.getField("GLOBAL_STATUS");
							if (maessageNameRcv != null && maessageNameRcv.contentEquals("1")) {
								SylavexLogger.sylavexLogger.severe("[Proxy] send() The request was successful there is a doublon possibility");
								ret = 0;
							} else {
								try {
									ret = posSender.send3(msg.message.getBytes("ISO-8859-1"));
								} catch (final UnsupportedEncodingException ex) {
									ret = posSender.send3(msg.message.getBytes());
								}
							}
						} else {
							SylavexLogger.sylavexLogger.severe("[Proxy] send() wrong message received while waiting status. This message is lost forever...");
						}
					}
				}
			} else {
				SylavexLogger.sylavexLogger.severe("[Proxy] send() wrong message as MESSAGE_NAME is mandatory");
				ret = -1;
			}
		} finally {
			runLock.unlock();
		}
		return ret;
	}

	/**
	 * Polls the queue every millisecond until a message is taken or the timeout has elapsed since
	 * the call began, copying the oldest message's text into msgToReceive; returns 1 if one was
	 * taken, else 0. A timeout of 0 skips the sleep.
	 */
	public final int receiveMessage(final NepMessage msgToReceive, final int timeout) {
		final long timeStarted = System.currentTimeMillis();
		boolean isMessageReceveive = false;
		do {
			final NepMessage message;
			messageLock.lock();
			if (!pendingMessages.isEmpty()) {
				message = pendingMessages.get(0);
				pendingMessages.remove(0);
				msgToReceive.message = message.message;
				isMessageReceveive = true;
			}
			messageLock.unlock();
			if (!isMessageReceveive && (timeout != 0)) {
				ThreadUtil.sleep(1);
			}
		} while (!isMessageReceveive && !ThreadUtil.isElapsed(timeStarted, timeout));

		return isMessageReceveive ? 1 : 0;
	}

	/**
	 * Signals the worker and waits for it to exit before dropping the sender under runLock, so no
	 * frame is being handled while the sender is cleared; queued messages are then logged and
	 * discarded.
	 */
	public final void shutdown() {
		if (worker != null) {
			stopRequested = true;
			try {
				worker.join();
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
			worker = null;
		}
		runLock.lock();
		if (posSender != null) {
			posSender = null;
		}
		runLock.unlock();
		clearMessages();
	}

	@Override
	public final void finalize() {
		shutdown();
		try {
			super.finalize();
		} catch (final Throwable e) {
			SylavexLogger.sylavexLogger.severe("[Proxy] finalize() " + e);
		}
	}

	@Override
	public final void run() {
		try {
			SylavexLogger.sylavexLogger.info("[Proxy] run() Started");
			do {
				try {
					runLock.lock();
					// The lock is held only for one availability check and at most one frame, then
					// released before the 1 ms sleep so sendMessage can take it between polls.
					if (!stopRequested && transport != null && transport.isDataAvailable(0)) {
						SylavexLogger.sylavexLogger.info("[Proxy] run() something received");
						final byte[] receiveMessage2 = posSender.receive(1);
						if (receiveMessage2 == null) {
							SylavexLogger.sylavexLogger.warning("[Proxy] run() no message received");
						} else {
							SylavexLogger.sylavexLogger.info("[Proxy] run() message received");
							final NepMessage PosMessage = new NepMessage();
							try {
								PosMessage.message = new String(receiveMessage2, "ISO-8859-1");
							} catch (final UnsupportedEncodingException ex) {
								PosMessage.message = new String(receiveMessage2);
							}
							dealMessage3(posSender, PosMessage);
							SylavexLogger.sylavexLogger.info("[Proxy] run() message handled");
						}
					}
				} finally {
					runLock.unlock();
				}
				ThreadUtil.sleep(1);
			} while (!stopRequested);
			SylavexLogger.sylavexLogger.severe("[Proxy] run() Stopped");
		} catch (final Exception ex) {
			SylavexLogger.sylavexLogger.severe("[Proxy] " + ex);
		}
		worker = null;
	}
}
