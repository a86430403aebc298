/*
 * Implements a block-framed, acknowledged transfer over a PhysicalInterface. send3 cuts a message
 * into numbered blocks, each ending in ETX and a two-byte big-endian CRC, and waits for a one-byte
 * ACK after each one, resending on NAK or timeout. receive reads an 8-byte header plus block 0
 * through readFirstBlock2, which calls readHeader2, then each later block through readNextBlock2,
 * answering every block with ACK or NAK and rebuilding the payload. The static blockSize is shared
 * by all instances, and a received header can raise it. When the static allPosClient is set, long
 * sends report their progress to it.
 */
package com.sylavex;

import com.sylavex.allpos.controller.AllPosClient;
import com.sylavex.common.client.callback.ActionType;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.util.logging.Level;

public final class NspProtocol {
	/**
	 * Base wait for one later block in readNextBlock2; a quarter millisecond per expected byte is
	 * added to it.
	 */
	private static final int READ_TIMEOUT_MS = 2000;

	/**
	 * Base wait for the peer's one-byte reply after a frame is sent, and the wait used for each
	 * retried first block in receive.
	 */
	private static final int ACK_TIMEOUT_MS = 3000;

	/**
	 * Wait for each header chunk after the first, and base wait for chunks of a block body once it
	 * has started arriving.
	 */
	private static final int BLOCK_TIMEOUT_MS = 1500;

	/**
	 * STX, size code, four length bytes and two block-size bytes; readFirstBlock2 also feeds these
	 * eight bytes into the CRC of block 0.
	 */
	private static final int HEADER_LENGTH = 8;

	/**
	 * Size code written by send3 into header byte 1; readHeader2 accepts codes up to
	 * MAX_BLOCK_CODE.
	 */
	private static final short FRAME_SIZE_CODE = 4;

	private static final short MAX_BLOCK_CODE = 32;

	private static final short STX = 2;

	private static final short ETX = 3;

	private static final short ACK_CODE = 6;

	// Offset of the payload in the first block: STX, code, length (4), block size (2), block number (2)
	private static final int PAYLOAD_OFFSET = 10;

	/**
	 * Payload bytes per block for send3. Because it is static and mutable, a header parsed by any
	 * instance can change it (see readHeader2).
	 */
	private static int blockSize = 2048;

	private static final byte[] ACK_FRAME = { ACK_CODE };

	/**
	 * A single byte 21 used as NAK: receive sends it to reject a block, send3 sends it after a
	 * reply timeout, and readHeader2 strips it when it leads a header.
	 */
	private static final byte[] NAK_FRAME = { 21 };

	/**
	 * When set, send3 posts download progress and a final OK to it for transfers of more than 10
	 * blocks; while it is null, nothing is posted.
	 */
	public static AllPosClient allPosClient = null;

	private final PhysicalInterface serialChannel;

	/**
	 * Constructor.
	 * @param serialChannel SerialChannel
	 */
	public NspProtocol(PhysicalInterface serialChannel) {
		this.serialChannel = serialChannel;
	}

	/**
	 * Fills the 8-byte header and parses the message length into messageLength.value. Returns 1
	 * for a valid header, 0 when a read times out, and -1 on a broken channel, a missing STX, a
	 * size code above 32 or a length outside 0..10000000.
	 */
	private int readHeader2(byte[] header, FrameState messageLength, int timeOutFull) {

		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("NSP::readHeader() header recv before");
		}

		int totalRead = 0;

		do {
			int nbChars = serialChannel.receive(header, totalRead, HEADER_LENGTH - totalRead, timeOutFull);

			if (nbChars < 0) {
				SylavexLogger.sylavexLogger.warning("NSP::readHeader() broken connection");
				return -1;
			}
			if (nbChars == 0) {
				SylavexLogger.sylavexLogger.warning("NSP::readHeader() TimeOut");
				return 0;
			}
			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine("NSP::readHeader() " + nbChars + " chars received");
			}
			totalRead += nbChars;
			// Only the first read gets the caller's timeout; once bytes are flowing, each
			// remaining read gets the shorter block timeout.
			timeOutFull = BLOCK_TIMEOUT_MS;

			// A leftover ACK or NAK from the previous exchange can come before STX. One such byte
			// per pass is shifted out and totalRead is reduced, so the loop reads one more byte in
			// its place.
			if (header[0] == ACK_CODE) {
				for (int i = 0; i < totalRead - 1; i++) {
					header[i] = header[i + 1];
				}
				totalRead--;
				header[totalRead] = 0;
				SylavexLogger.sylavexLogger.warning("NSP::readHeader() Multiple ACK received");
			} else if (header[0] == NAK_FRAME[0]) {
				for (int i = 0; i < totalRead - 1; ++i) {
					header[i] = header[i + 1];
				}
				--totalRead;
				header[totalRead] = 0;
				SylavexLogger.sylavexLogger.warning("NSP::readHeader() Trash beginning NAK");
			}
		} while (totalRead < HEADER_LENGTH);

		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("NSP::readHeader() header recv after");
		}

		// Check the received header
		if ((header[0] & 0xff) != STX) {
			SylavexLogger.sylavexLogger.warning("NSP::readHeader() bad mess 2");
			return -1;
		}

		int tailleBlock = header[1] & 0xff;
		if (tailleBlock > MAX_BLOCK_CODE) {
			SylavexLogger.sylavexLogger.warning("NSP::readHeader() bad mess 3");
			return -1;
		}

		// Side effect on the shared blockSize: after this, send3 calls on any instance cut
		// messages into 32768-byte blocks.
		if (tailleBlock >= 5) {
			blockSize = 0x8000;
		}

		// Big-endian length taken from bytes 2..5; for example 00 00 13 88 gives 5000.
		messageLength.value = ((header[2] & 0xff) << 8 << 8 << 8) + ((header[3] & 0xff) << 8 << 8) + ((header[4] & 0xff) << 8) + (header[5] & 0xff);

		// Reject unreasonable lengths
		if (messageLength.value < 0 || messageLength.value > 10000000) {
			SylavexLogger.sylavexLogger.warning("NSP::readHeader() bad length: " + messageLength.value);
			return -1;
		}
		return 1;
	}

	/**
	 * Reads exactly nbByteToRead bytes of block numBloc: STX, two-byte block number, payload, ETX
	 * and two-byte CRC. Returns the raw block, or null on a broken channel, a timeout, a missing
	 * STX, a different block number or a CRC mismatch; the caller sends NAK on null.
	 */
	private byte[] readNextBlock2(int nbByteToRead, int numBloc) {

		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("NSP::readNextBlock() start, nbByteToRead: " + nbByteToRead);
		}

		byte[] nextBlock = new byte[nbByteToRead];
		int totalRead = 0;
		// Example: a 2054-byte block first gets 2000 + 513 = 2513 ms; after each chunk the wait
		// becomes 1500 ms plus a quarter of the bytes still missing.
		int timeOutBloc = READ_TIMEOUT_MS + nbByteToRead / 4;
		while (true) {
			int nbChars = serialChannel.receive(nextBlock, totalRead, nbByteToRead - totalRead, timeOutBloc);
			if (nbChars < 0) {
				SylavexLogger.sylavexLogger.warning("NSP::readNextBlock() broken connection");
				return null;
			}
			if (nbChars == 0) {
				SylavexLogger.sylavexLogger.warning("NSP::readNextBlock() TimeOut");
				return null;
			}
			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine("NSP::readNextBlock() RECV2 FROM COM 3");
			}
			totalRead += nbChars;
			timeOutBloc = BLOCK_TIMEOUT_MS + (nbByteToRead - totalRead) / 4;

			if (nbChars < 0 || totalRead == nbByteToRead) {
				break;
			}
		}

		// Whole block received, check it
		if ((nextBlock[0] & 0xff) != STX) {
			SylavexLogger.sylavexLogger.warning("NSP::readNextBlock() bad mess 2");
			return null;
		}

		int currentBloc = ((nextBlock[1] & 0xff) << 8) + (nextBlock[2] & 0xff);
		if (currentBloc != numBloc) {
			SylavexLogger.sylavexLogger.warning("NSP::readNextBlock() bad bloc: (" + currentBloc + ") != (" + numBloc + ")");
			return null;
		}

		// Looking good, sofar, so let's compute CRC
		if (!ByteUtils.checkCrc(nextBlock, nbByteToRead - 2, (nextBlock[nbByteToRead - 2] & 0xff) << 8 | nextBlock[nbByteToRead - 1] & 0xff)) {
			return null;
		}

		// c'est validé
		return nextBlock;
	}

	/**
	 * Reads the header and block 0, and returns block 0 without the header (block number, payload,
	 * ETX, CRC), or null on any failure. Its results go out through the holders: total message
	 * length, byte length of block 0, block count and the peer's block size.
	 */
	private byte[] readFirstBlock2(FrameState messageLength, FrameState messageLengthOnNBlocBsz, FrameState nbBloc, FrameState bloc_size, int timeOutFull) {
		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("NSP::readFirstBlock() start " + timeOutFull);
		}

		// Read the header first
		byte[] header = new byte[HEADER_LENGTH];
		if (readHeader2(header, messageLength, timeOutFull) <= 0) {
			return null;
		}

		// The block size is big-endian in header bytes 6..7; zero would divide by zero below, so
		// it is rejected.
		bloc_size.value = ((header[6] & 0xff) << 8) + (header[7] & 0xff);

		if (bloc_size.value <= 0) {
			SylavexLogger.sylavexLogger.warning("NSP::readFirstBlock() Bad header");
			return null;
		}

		// Ceiling division: 5000 bytes in 2048-byte blocks gives 2 with remainder 904, so 3
		// blocks.
		nbBloc.value = messageLength.value / bloc_size.value;
		if (messageLength.value % bloc_size.value != 0) {
			nbBloc.value++;
			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine("NSP::readFirstBlock() nbBloc: " + nbBloc.value);
			}
		}

		// A single block carries the whole message; otherwise block 0 carries one full block. The
		// 5 extra bytes are block number (2), ETX (1) and CRC (2), so 5000 bytes over 2048-byte
		// blocks means a 2053-byte read.
		if (nbBloc.value == 1) {
			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine("NSP::readFirstBlock() 1 block");
			}
			messageLengthOnNBlocBsz.value = messageLength.value + 2 + 1 + 2;
		} else {
			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine("NSP::readFirstBlock() many blocks");
			}
			messageLengthOnNBlocBsz.value = bloc_size.value + 2 + 1 + 2;
		}

		// Contains BlocNo(2), payload, ETX(1) and CRC(2)
		byte[] nextBlock = new byte[messageLengthOnNBlocBsz.value];

		int totalRead = 0;
		while (true) {
			// Each chunk waits 1500 ms plus a quarter millisecond per byte still missing.
			int timeOutBloc = BLOCK_TIMEOUT_MS + (messageLengthOnNBlocBsz.value - totalRead) / 4;
			int nbChars = serialChannel.receive(nextBlock, totalRead, messageLengthOnNBlocBsz.value - totalRead, timeOutBloc);

			if (nbChars < 0) {
				SylavexLogger.sylavexLogger.warning("NSP::readFirstBlock() broken connection");
				return null;
			}

			if (nbChars == 0) {
				SylavexLogger.sylavexLogger.warning("NSP::readFirstBlock() TimeOut");
				return null;
			}

			if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
				SylavexLogger.sylavexLogger.fine("NSP::readFirstBlock()" + nbChars + " chars received");
			}

			totalRead += nbChars;
			if (nbChars < 0 || totalRead == messageLengthOnNBlocBsz.value) {
				break;
			}
		}

		// Whole block received, check it
		// Numéro de bloc ne correspond pas c'est bizarre
		if (((nextBlock[0] & 0xff) << 8) + (nextBlock[1] & 0xff) != 0) {
			SylavexLogger.sylavexLogger.warning("NSP::readFirstBlock() bad bloc: (" + (((nextBlock[0] & 0xff) << 8) + (nextBlock[1] & 0xff))
					+ ") != 0)");
			return null;
		}

		// Looking good, sofar, so let's compute CRC
		int crc = ByteUtils.updateCrc(header, 8, 65535);
		if (ByteUtils.updateCrc(nextBlock, messageLengthOnNBlocBsz.value - 2, crc) != ((nextBlock[messageLengthOnNBlocBsz.value - 2] & 0xff) << 8
				| nextBlock[messageLengthOnNBlocBsz.value - 1] & 0xff)) {
			SylavexLogger.sylavexLogger.severe("NSP::readFirstBlock() CRC ERROR");
			return null;
		}
		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("NSP::readFirstBlock() CRC OK");
		}
		return nextBlock;
	}

	/**
	 * send data through the channel.
	 * @param theMessage message to send
	 * @return int
	 */
	public final int send3(byte[] theMessage) {
		// Returns 1 when every block is ACKed. When one block's retries run out it returns 0 if
		// the last failure was a timeout, and -1 if it was a NAK or an unknown byte; a short write
		// or a broken channel also gives -1. An empty message makes zero blocks, sends nothing and
		// returns 1.
		int messageLength = theMessage.length;
		// Sized for the largest frame, block 0: 10 header bytes, a full block, ETX and CRC.
		byte[] nextBlock = new byte[blockSize + PAYLOAD_OFFSET + 1 + 2];
		// Example: 5000 bytes in 2048-byte blocks gives 3 frames: block 0 of 10+2048+3 = 2061
		// bytes, block 1 of 3+2048+3 = 2054 bytes, and block 2 carrying 904 bytes in 910.
		int nbBloc = messageLength / blockSize;
		if (messageLength % blockSize != 0) {
			nbBloc++;
		}
		
		final int maxErreur = 3;
		// Shared by timeouts, NAKs and unknown replies for the current block; it is reset to 3
		// only on ACK.
		int nbTry = maxErreur;
		long displayClock = 0;
		SylavexLogger.sylavexLogger.info("NSP::send() start, len: " + messageLength);
		boolean isAckReceived;

		int messageLengthOnNBlocBsz;
		for (int blocNumero = 0; blocNumero < nbBloc; blocNumero++) {
			if (blocNumero == 0) {
				int nbByteToCopy;
				if (nbBloc == 1) {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
						SylavexLogger.sylavexLogger.fine("NSP::send() FIRST AND LAST");
					}
					nbByteToCopy = messageLength;
				} else {
					if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
						SylavexLogger.sylavexLogger.fine("NSP::send() FIRST");
					}
					nbByteToCopy = blockSize;
				}

				// Block 0 opens with the header: STX, size code, big-endian message length and
				// block size, then the block number.
				nextBlock[0] = STX;
				nextBlock[1] = FRAME_SIZE_CODE;
				nextBlock[2] = (byte) ((messageLength / 256 / 256 / 256) & 0xff);
				nextBlock[3] = (byte) ((messageLength / 256 / 256) & 0xff);
				nextBlock[4] = (byte) ((messageLength / 256) & 0xff);
				nextBlock[5] = (byte) ((messageLength % 256) & 0xff);
				nextBlock[6] = (byte) ((blockSize / 256) & 0xff);
				nextBlock[7] = (byte) ((blockSize % 256) & 0xff);
				nextBlock[8] = (byte) ((blocNumero / 256) & 0xff);
				nextBlock[9] = (byte) ((blocNumero % 256) & 0xff);

				System.arraycopy(theMessage, 0, nextBlock, PAYLOAD_OFFSET, nbByteToCopy);
				messageLengthOnNBlocBsz = PAYLOAD_OFFSET + nbByteToCopy + 1 + 2;
			} else if (blocNumero != nbBloc - 1) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
					SylavexLogger.sylavexLogger.fine("NSP::send() NEXT");
				}
				int nbByteToCopy = blockSize;
				nextBlock[0] = STX;
				nextBlock[1] = (byte) ((blocNumero / 256) & 0xff);
				nextBlock[2] = (byte) ((blocNumero % 256) & 0xff);
				System.arraycopy(theMessage, blockSize * blocNumero, nextBlock, 3, nbByteToCopy);
				messageLengthOnNBlocBsz = 3 + nbByteToCopy + 1 + 2;
			} else {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
					SylavexLogger.sylavexLogger.fine("NSP::send() LAST");
				}
				// A message that is an exact multiple of blockSize still ends with a full last
				// block.
				int nbByteToCopy = messageLength % blockSize;
				if (nbByteToCopy == 0) {
					nbByteToCopy = blockSize;
				}
				nextBlock[0] = STX;
				nextBlock[1] = (byte) ((blocNumero / 256) & 0xff);
				nextBlock[2] = (byte) ((blocNumero % 256) & 0xff);
				System.arraycopy(theMessage, blockSize * blocNumero, nextBlock, 3, nbByteToCopy);
				messageLengthOnNBlocBsz = 3 + nbByteToCopy + 1 + 2;
			}
			// ETX sits right before the two CRC bytes; the CRC covers every earlier byte of the
			// frame and is stored high byte first.
			nextBlock[messageLengthOnNBlocBsz - 3] = ETX;
			int crc = ByteUtils.computeCrc(nextBlock, messageLengthOnNBlocBsz - 2);
			nextBlock[messageLengthOnNBlocBsz - 2] = (byte) ((byte) ((crc / 256) & 0xff));
			nextBlock[messageLengthOnNBlocBsz - 1] = (byte) ((byte) ((crc % 256) & 0xff));
			try {
				// Progress is posted at most about once a second, and only for transfers of more
				// than 10 blocks; for example, block 5 of a 40960-byte message at 2048 bytes per
				// block shows 25 %. Exceptions from posting are logged and the transfer goes on.
				if (nbBloc > 10 && System.currentTimeMillis() > (1000 + displayClock)) {
					if (allPosClient != null) {
							String fmt = "TELECHARGEMENT EN COURS" + "\n     %d %%";
							String msg = String.format(fmt, (blocNumero * blockSize) * 100 / messageLength);
							allPosClient.postUIRequest(new UIRequest(ActionType.MESSAGE, msg, MessageCode.TERMINAL_FILE_LOADING));
							displayClock = System.currentTimeMillis();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				SylavexLogger.sylavexLogger.severe("NSP::send() " + e);
			}
			isAckReceived = false;
			do {
				if (serialChannel.send2(nextBlock, messageLengthOnNBlocBsz) != messageLengthOnNBlocBsz) {
					SylavexLogger.sylavexLogger.severe("NSP::send() status ERROR");
					return -1;
				}
				byte[] bufferRead = new byte[2];
				// Waits for one reply byte, allowing 3000 ms plus a quarter millisecond per frame
				// byte.
				int maxLengthToRead = serialChannel.receive(bufferRead, 0, 1, ACK_TIMEOUT_MS + messageLengthOnNBlocBsz / 4);
				// On timeout a NAK is sent, and then the same frame is written again.
				if (maxLengthToRead == 0) {
					if ((--nbTry) <= 0) {
						SylavexLogger.sylavexLogger.severe("NSP::send() Ack not Received : 3 tries already failed");
						return 0;
					}
					SylavexLogger.sylavexLogger.severe("NSP::send() Ack not Received new try");
					serialChannel.send2(NAK_FRAME, 1);
				} else {
					if (maxLengthToRead < 0) {
						SylavexLogger.sylavexLogger.severe("NSP::send() broken connection we don't retry");
						return -1;
					}
					// An unexpected first byte means noise on the line: further bytes are drained
					// one at a time with a 10 ms wait until none arrives, and the reply then
					// counts as trash.
					if (bufferRead[0] != ACK_FRAME[0] && bufferRead[0] != NAK_FRAME[0]) {
						int jetTot = 0;
						do {
							if ((maxLengthToRead = serialChannel.receive(bufferRead, 1, 1, 10)) > 0) {
								jetTot += maxLengthToRead;
							}
						} while (maxLengthToRead == 1);

						if (jetTot > 0) {
							SylavexLogger.sylavexLogger.severe("NSP::send() " + jetTot + " char(s) trashed");
						}

					}
					if (bufferRead[0] == ACK_FRAME[0]) {
						isAckReceived = true;
						if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
							SylavexLogger.sylavexLogger.fine("NSP::send() ACK Received " + "maxLengthToRead: " + maxLengthToRead);
						}
						nbTry = maxErreur;
						try {
							if (nbBloc > 10 && blocNumero == nbBloc - 1) {
								if (allPosClient != null) {
										allPosClient.postUIRequest(new UIRequest(ActionType.MESSAGE, "OK", MessageCode.TERMINAL_FILE_LOADED));
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							SylavexLogger.sylavexLogger.severe("NSP::send() " + e);
						}
					} else if (bufferRead[0] == NAK_FRAME[0]) {
						if ((--nbTry) <= 0) {
							SylavexLogger.sylavexLogger.severe("NSP::send() NAK Received : 3 tries already failed");
							return -1;
						}
						SylavexLogger.sylavexLogger.severe("NSP::send() NAK Received new try");
					} else {
						if ((--nbTry) <= 0) {
							SylavexLogger.sylavexLogger.severe("NSP::send() TRASH Received : 3 tries already failed");
							return -1;
						}
						SylavexLogger.sylavexLogger.severe("NSP::send() TRASH Received new try");
					}
				}
			} while (!isAckReceived);
		}
		return 1;
	}

	/**
	 * read data.
	 * @param timeout read timeout
	 * @return byte array
	 */
	public final byte[] receive(int timeout) {
		// Returns the reassembled message, or null when block 0 or any later block fails three
		// times. timeout applies only to the first attempt at block 0.
		byte[] resultMessage = null;

		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("NSP::recv() start");
		}
		FrameState nbByteToReadoo2 = new FrameState(this, 0);
		FrameState bloc_size = new FrameState(this, 0);
		FrameState messageLengthOnNBlocBsz = new FrameState(this, 0);
		FrameState nbBloc = new FrameState(this, 0);
		
		final int maxErreur = 3;
		int nbTry = maxErreur;
		// Each failed attempt discards pending input and sends NAK so the peer resends. A good
		// block 0 is ACKed and leaves the loop before nbTry is decremented, so nbTry reaches 0
		// only on failure.
		isValid: do {
			resultMessage = readFirstBlock2(nbByteToReadoo2, messageLengthOnNBlocBsz, nbBloc, bloc_size, timeout);

			// Invalid first block
			if (resultMessage == null) {
				serialChannel.discard();
				serialChannel.send2(NAK_FRAME, 1);
				timeout = ACK_TIMEOUT_MS;
			} else {
				serialChannel.send2(ACK_FRAME, 1);
				if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
					SylavexLogger.sylavexLogger.fine("NSP::recv() messageLength: " + nbByteToReadoo2);
				}
				break isValid;
			}
			nbTry--;
		} while (nbTry != 0);
		
		if (nbTry == 0) {
			return null;
		} 
		byte[] message = new byte[nbByteToReadoo2.value];
		// The payload of block 0 starts after its two-byte block number and leaves out ETX and
		// CRC, hence the 5.
		System.arraycopy(resultMessage, 2, message, 0, messageLengthOnNBlocBsz.value - 5);
		int currentByte = messageLengthOnNBlocBsz.value - 5;

		for (int numBloc = 1; numBloc < nbBloc.value; numBloc++) {
			if (numBloc != nbBloc.value - 1) {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
					SylavexLogger.sylavexLogger.fine("NSP::recv() MID");
				}
				// Later frames add STX to those 5 overhead bytes, hence 6.
				messageLengthOnNBlocBsz.value = bloc_size.value + 3 + 1 + 2;
			} else {
				if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
					SylavexLogger.sylavexLogger.fine("NSP::recv() LAST");
				}

				// The last block holds the remainder, e.g. 5000 % 2048 = 904 bytes in a 910-byte
				// frame, or a full block when the length divides evenly.
				if (nbByteToReadoo2.value % bloc_size.value != 0) {
					messageLengthOnNBlocBsz.value = nbByteToReadoo2.value % bloc_size.value + 3 + 1 + 2;
				} else {
					messageLengthOnNBlocBsz.value = bloc_size.value + 3 + 1 + 2;
				}
			}
			boolean nextBlockValid = false;
			nbTry = maxErreur;
			// Up to three attempts per block, each failure discarding input and sending NAK; the
			// count starts again for every block.
			do {
				resultMessage = readNextBlock2(messageLengthOnNBlocBsz.value, numBloc);
				if (resultMessage != null) {
					nextBlockValid = true;
				} else {
					serialChannel.discard();
					serialChannel.send2(NAK_FRAME, 1);
				}
				--nbTry;
			} while (!nextBlockValid && nbTry != 0);

			if (nextBlockValid) {
				serialChannel.send2(ACK_FRAME, 1);
				if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
					SylavexLogger.sylavexLogger.fine("NSP::recv() nbByteToRead: " + messageLengthOnNBlocBsz.value);
				}
			} else {
				return null;
			}
			// Copies the payload that follows STX and the block number, leaving out ETX and CRC.
			System.arraycopy(resultMessage, 3, message, currentByte, messageLengthOnNBlocBsz.value - 6);
			currentByte += messageLengthOnNBlocBsz.value - 6;
		}
		if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
			SylavexLogger.sylavexLogger.fine("NSP::recv() end");
		}
		return message;
	}
}
