/*
 * Runs two protocol ends against each other over in-memory Line pairs: each Line forwards what it
 * sends into its peer's input queue, logs data frames and single-byte replies, and can corrupt
 * chosen frames on the way. The sender runs on its own thread through the executor because send
 * and receive each block waiting for the other end. Tests then check the received bytes, send3's
 * return value and the logged frames and replies.
 */
package com.sylavex.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sylavex.NspProtocol;
import com.sylavex.PhysicalInterface;
import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** NSP block framing, CRC and per-frame ACK/NAK, between two NspProtocol ends over an in-memory line. */
public class NspProtocolTest {

	/**
	 * One thread is enough because each test sends a single message; shutdownNow interrupts a
	 * sender still blocked after a failed test.
	 */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	@Before
	public void quiet() {
		SylavexLogger.setLogger(null);
	}

	@After
	public void stop() {
		sender.shutdownNow();
	}

	@Test
	public void longMessageGoesInCrcCheckedBlocksAndCorruptedFramesAreResent() throws Exception {
		Line a = new Line();
		Line b = new Line();
		a.peer = b;
		b.peer = a;
		// 5000 bytes split into 2048-byte blocks gives 2048 + 2048 + 904, so three data frames
		// plus the one resend.
		byte[] message = new byte[5000];
		new Random(1).nextBytes(message);
		a.corruptFrame = 1; // one bit of the second frame flipped on the way: NAKed, then sent again

		Future<Integer> sent = sender.submit(() -> new NspProtocol(a).send3(message));
		assertArrayEquals(message, new NspProtocol(b).receive(2000));
		assertEquals(Integer.valueOf(1), sent.get(5, TimeUnit.SECONDS));

		// first frame: STX, size code 4, length 5000, block size 2048, block 0; 3 frames + 1 resent
		byte[] first = a.frames.get(0);
		// 0x13, 0x88 is 5000 and 0x08, 0x00 is 2048, both big-endian.
		assertArrayEquals(new byte[] { 2, 4, 0, 0, 0x13, (byte) 0x88, 0x08, 0x00, 0, 0 }, Arrays.copyOf(first, 10));
		// The first frame carries 13 bytes besides its block and the last carries 6, so only the
		// first frame holds the long header.
		assertEquals(2048 + 13, first.length);
		assertEquals(4, a.frames.size());
		assertEquals(904 + 6, a.frames.get(3).length);
		assertEquals("ACK NAK ACK ACK", b.answers.toString().trim());
	}

	@Test
	public void sendGivesUpAfterThreeNaks() throws Exception {
		Line a = new Line();
		Line b = new Line();
		a.peer = b;
		b.peer = a;
		// -2 corrupts every frame, so each of the three attempts is NAKed and send3 returns -1.
		a.corruptFrame = -2; // every frame corrupted
		Future<Integer> sent = sender.submit(() -> new NspProtocol(a).send3("[MESSAGE_NAME]PosStatus".getBytes("ISO-8859-1")));
		assertEquals(null, new NspProtocol(b).receive(2000));
		assertEquals(Integer.valueOf(-1), sent.get(5, TimeUnit.SECONDS));
		assertEquals("NAK NAK NAK", b.answers.toString().trim());
	}

	@Test
	public void noiseEndingInTheAckValueIsNotTakenAsAnAck() throws Exception {
		Line a = new Line();
		a.peer = new Line();
		// Queued before the send starts, so the sender reads the noise byte and then a 6 while
		// waiting for its first reply; the test expects a second copy of the frame.
		a.input.add((byte) 0x41); // noise instead of a reply, then a byte equal to ACK
		a.input.add((byte) 6);
		Future<Integer> sent = sender.submit(() -> new NspProtocol(a).send3("[MESSAGE_NAME]PosStatus".getBytes("ISO-8859-1")));
		// Waits until the resend has gone out before supplying the real ACK; the isDone check
		// stops the loop if send3 ends first.
		while (a.frames.size() < 2 && !sent.isDone()) {
			Thread.sleep(5);
		}
		a.input.add((byte) 6); // the real ACK of the resent frame
		assertEquals(Integer.valueOf(1), sent.get(5, TimeUnit.SECONDS));
		assertEquals(2, a.frames.size());
	}

	/** One end of an in-memory serial line; receive gives 0 on timeout, like the real transports. */
	static final class Line implements PhysicalInterface {
		final LinkedBlockingQueue<Byte> input = new LinkedBlockingQueue<Byte>();
		/**
		 * Frames are logged as sent, before any corruption, so tests see the intended bytes.
		 */
		final List<byte[]> frames = new CopyOnWriteArrayList<byte[]>();
		final StringBuffer answers = new StringBuffer();
		Line peer;
		/**
		 * Index into frames of the frame to corrupt; -1 corrupts none and -2 corrupts all.
		 */
		int corruptFrame = -1;

		@Override
		public int send2(byte[] buffer, int len) {
			byte[] frame = Arrays.copyOf(buffer, len);
			// A one-byte send is taken as a reply: 6 is logged as ACK, 21 as NAK, anything else as
			// ?.
			if (len == 1) {
				answers.append(frame[0] == 6 ? "ACK " : frame[0] == 21 ? "NAK " : "? ");
			} else {
				frames.add(frame.clone());
				// frames.size() - 1 is the index of the frame just added, so corruptFrame = 1 hits
				// the second data frame.
				if (corruptFrame == -2 || corruptFrame == frames.size() - 1) {
					// Flips one bit in the middle byte of the copy sent to the peer; the logged
					// frame stays intact.
					frame[len / 2] ^= 0x10;
				}
			}
			for (byte value : frame) {
				peer.input.add(value);
			}
			return len;
		}

		@Override
		public int receive(byte[] buffer, int offset, int len, int timeout) {
			try {
				// Only the first byte waits up to the timeout; the loop below takes only bytes
				// already queued, up to len.
				Byte first = input.poll(timeout, TimeUnit.MILLISECONDS);
				if (first == null) {
					return 0;
				}
				buffer[offset] = first;
				int n = 1;
				while (n < len && !input.isEmpty()) {
					buffer[offset + n++] = input.poll();
				}
				return n;
			} catch (InterruptedException e) {
				return -1;
			}
		}

		@Override
		public boolean isDataAvailable(int timeout) {
			// Ignores the timeout and answers from what is queued at this moment.
			return !input.isEmpty();
		}

		@Override
		public int discard() {
			input.clear();
			return 0;
		}

		@Override
		public int open2(String eftAddress) {
			return 1;
		}

		@Override
		public int close2() {
			return 1;
		}
	}
}
