package com.sylavex.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sylavex.ByteTransport;
import com.sylavex.Frame;
import com.sylavex.MessageReader;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

/** Card reader frames (STX ... ETX LRC, or one control byte) cut out of a byte stream by MessageReader. */
public class FrameReaderTest {

	private static final int STX = 2, ETX = 3, ACK = 6;

	@Test
	public void framesAreCutFromChunksSkippingGarbageAndTruncatedFrames() throws Exception {
		Chunks link = new Chunks();
		MessageReader reader = new MessageReader(link, null);
		reader.start();

		link.add(0x41, ACK);                       // garbage, then an ACK
		link.add(STX, '1', '5');                   // a frame cut in two reads...
		link.add('A', ETX, '1' ^ '5' ^ 'A' ^ ETX); // ...completed with its LRC
		link.add(STX, 'X', 'Y');                   // a frame cut off by the next one
		link.add(STX, '0', '1', ETX, '0' ^ '1' ^ ETX ^ 0x40); // wrong LRC

		Frame ack = reader.readMessage2();
		assertTrue(Frame.ACK.equals(ack));
		Frame data = reader.readMessage2();
		assertArrayEquals(new byte[] { STX, '1', '5', 'A', ETX, '1' ^ '5' ^ 'A' ^ ETX }, data.data);
		assertTrue(data.isValid());
		Frame bad = reader.readMessage2();
		assertArrayEquals(new byte[] { STX, '0', '1', ETX, '0' ^ '1' ^ ETX ^ 0x40 }, bad.data);
		assertFalse(bad.isValid());

		link.close();
		assertEquals(null, reader.readMessage2()); // a closed stream gives null
		reader.join(2000);
	}

	/** Gives one queued chunk per read; an empty chunk ends the stream. */
	static final class Chunks implements ByteTransport {
		private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<byte[]>();

		void add(int... values) {
			byte[] chunk = new byte[values.length];
			for (int i = 0; i < values.length; i++) {
				chunk[i] = (byte) values[i];
			}
			chunks.add(chunk);
		}

		void close() {
			chunks.add(new byte[0]);
		}

		@Override
		public int readBytes(byte[] buffer) throws IOException {
			try {
				byte[] chunk = chunks.take();
				if (chunk.length == 0) {
					throw new IOException("closed");
				}
				System.arraycopy(chunk, 0, buffer, 0, chunk.length);
				return chunk.length;
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		@Override
		public void writeBytes(byte[] buffer) {
		}
	}
}
