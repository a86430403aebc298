package com.sylavex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads bytes from a ByteTransport on its own thread and splits them into frames, which are either
 * STX...ETX plus the byte after ETX, or a single ACK, NAK or EOT. It queues the frames for
 * readMessage2. When both locks are held, the buffer lock is always taken before the monitor of
 * this object.
 */
public final class MessageReader extends Thread {
	
	/**
	 * Constants defining the buffer/array size limit of the Message Reader.
	 */
	private static final int BUFFER_SIZE = 10*1024;
	
	private Logger logger;
	private ByteTransport transport;
	
	private byte[] readBuffer = new byte[BUFFER_SIZE];
	private int bytesRead;
	
	private byte[] buffer = new byte[BUFFER_SIZE];
	private int bufferLength = 0;
	
	/**
	 * Timer B (timeout to detect if the message is truncated or not).
	 */
	private static long TIMEOUT_MS = 500;
    /**
     * A new Timer is created whenever a partial frame is left after parsing. It is cancelled when
     * new bytes arrive or when a truncated frame is dropped.
     */
    private Timer timer;
	
	/**
	 * List to store received messages.
	 */
	private List<Frame> messages;
	
	/**
	 * Constructor.
	 * 
	 * @param transport byte level transport component to handle streams.
	 */
	public MessageReader(ByteTransport transport, Logger logger) {
		this.messages = Collections.synchronizedList(new ArrayList<Frame>());
		this.transport = transport;
		this.logger = logger;
	}
	
	/**
	 * Find the message end index in a byte buffer.
	 * 
	 * @param messageStream stream to analyse for message reading.
	 * @param oldLength length of the given stream to ensure the correct parsing of the stream (avoid to read garbage data that could still be in the buffer from last reading).
	 * @return the end index of the received message : -1 if no end has been detected
	 */
	private static int findEndIndex(byte[] messageStream, int start, int oldLength) {
		// Scans the whole array, not only the filled part. oldLength restricts matches to an ETX
		// whose following byte has already arrived. The result is the index of that following
		// byte: STX 'A' ETX x with oldLength 4 gives 3.
		if(messageStream.length > 1) {
			for(int i=1; i < messageStream.length - 1; i++) {
				// Check that the 03 has not been read during the current/last reading
				if(messageStream[i] == TerminalApiConstants.ASCII_ETX && i+1 < oldLength) {
					return i+1;
				}
			}
		}
		return -1;
	}
	
	/**
	 * Utility to clean the buffer with a start index (needed when parsing stream to make binary calculation from buffer for header and LRC).
	 *  
	 * @param size number of bytes to remove from the buffer.
	 */
	private void discardBytes(int size) {
		// Shifts the whole array left by size and leaves stale bytes past bufferLength in place.
		// size must not exceed bufferLength, or the length goes negative.
		for(int i=0; i<this.buffer.length-size; i++) {
			this.buffer[i] = this.buffer[i+size];
		}
		bufferLength = bufferLength - size;
	}
	
	/**
	 * Try and parse a byte array for a message. A single control character (ACK, NAK, EOT) at the start
	 * of the buffer is returned on its own.
	 * 
	 * @param candidateMessageBuffer message buffer to try and parse for a valid message
	 * @param oldLength length of the buffer to ensure the correct parsing of the stream (avoid to read garbage data that could still be in the buffer from last reading).
	 * @return the complete binary message or the single control character, otherwise <code>null</code> if no complete message is in the buffer
	 */
	private byte[] extractMessage(byte[] candidateMessageBuffer, int oldLength) {
		byte[] message = null;
		if(candidateMessageBuffer != null && candidateMessageBuffer.length != 0) {
			// Only the first byte decides, so a buffer not starting with STX, EOT, ACK or NAK
			// yields null. skipToFrameStart realigns the buffer before this is called.
			switch (candidateMessageBuffer[0]) {

				case TerminalApiConstants.ASCII_STX:
					int endIndex = findEndIndex(candidateMessageBuffer, 1, oldLength);
					// Check for STX ETX Frame
					if(endIndex > 0) {
						// endIndex already points past ETX, so +1 keeps the byte after ETX too.
						// STX 'A' 'B' ETX x gives endIndex 4 and a 5-byte frame.
						message = Arrays.copyOfRange(candidateMessageBuffer, 0, endIndex+1);
					}
					break;
				case TerminalApiConstants.ASCII_EOT:
				case TerminalApiConstants.ASCII_ACK:
				case TerminalApiConstants.ASCII_NAK:
					// A control character is returned as a one-byte frame even when more bytes
					// follow it.
					message = Arrays.copyOfRange(candidateMessageBuffer, 0, 1);
					break;
			}
		}
		return message;
	}
	
	/**
	 * Create and start the timer after receiving data from the stream
	 */
	private void startTimer() {
		this.timer = new Timer();
		ReadTimeoutTask task = new ReadTimeoutTask(this);
		timer.schedule(task, TIMEOUT_MS);
	}
	
	/**
	 * Method called by the timer task (if no complete message has been received in the time defined in TIMEOUT_MS).
	 */
	final void discardPartialMessage() {
		// Runs on the Timer thread, so it takes the buffer lock used by the reading thread.
		synchronized (this.buffer) {
			if(logger!=null && logger.isLoggable(Level.ALL))
				logger.info("[TYReadThread] >>> No complete message read after " + TIMEOUT_MS + "ms, discarding partial message");
			// Drops trailing bytes back to the last ETX, EOT, NAK or ACK. Only bufferLength
			// changes; the bytes stay in the array.
			while(bufferLength > 0 && buffer[bufferLength-1] != TerminalApiConstants.ASCII_ETX && buffer[bufferLength-1] != TerminalApiConstants.ASCII_EOT &&
					buffer[bufferLength-1] != TerminalApiConstants.ASCII_NAK && buffer[bufferLength-1] != TerminalApiConstants.ASCII_ACK) {
				bufferLength = bufferLength -1;
			}
			// Restores the byte after ETX, which findEndIndex counts as part of the frame.
			if(bufferLength > 0 && buffer[bufferLength-1] == TerminalApiConstants.ASCII_ETX)
				bufferLength = bufferLength + 1;
		}
	}
	
	/**
	 * Make sure the last read bytes fit in the buffer, dropping the oldest buffered bytes if needed
	 * (the parser then resynchronises on the next start of message).
	 */
	private void makeRoomForReadBytes() {
		// Keeps a count larger than readBuffer from indexing past it.
		bytesRead = Math.min(bytesRead, readBuffer.length);
		// Example: 10000 buffered + 500 read - 10240 = 260 oldest bytes dropped. Because both
		// arrays have the same size, overflow never exceeds bufferLength.
		int overflow = bufferLength + bytesRead - buffer.length;
		if(overflow > 0) {
			if(logger!=null && logger.isLoggable(Level.ALL))
				logger.info("[TYReadThread] >>> Buffer full, discarding " + Math.min(overflow, bufferLength) + " bytes");
			discardBytes(Math.min(overflow, bufferLength));
		}
	}
	
	/**
	 * Append the last read bytes to the buffer and parse it.
	 */
	private void processStream() {
		if(logger!=null && logger.isLoggable(Level.ALL))
			logger.info("[TYReadThread] >>> " + String.format("Processing Stream (length=%d) ...", bytesRead));
		
		// If stream has been received, disable the timer if any
		if(this.timer != null) {
			this.timer.cancel();
			this.timer.purge();
		}
		
		synchronized (buffer) {
			makeRoomForReadBytes();
			// Don't reset buffer at each loop
			for(int i=0; i < bytesRead; i++) {
				buffer[bufferLength+i] = readBuffer[i];
			}
			bufferLength += bytesRead;
			
			// Parse the buffer
			parseBuffer();
		}
	}
	
	/**
	 * Called with the buffer lock held. It is synchronized on this so that notify() can wake
	 * readMessage2. Every complete frame is extracted in order, then Timer B is armed if bytes
	 * remain.
	 */
	private synchronized void parseBuffer() {
		if(logger!=null && logger.isLoggable(Level.ALL))
			logger.info("[TYReadThread] >>> Buffer content : " + BufferFormatter.format(buffer, bufferLength));
		
		// A device may start sending a message before the previous one has been totally sent -> discard until next start of message.
		skipToFrameStart();
		
		byte[] message = this.extractMessage(buffer, bufferLength);
		while(message != null) {
			if(message.length == 1) {
				if(logger!=null && logger.isLoggable(Level.ALL))
					logger.info("[TYReadThread] >>> Received ACK/NACK/EOT : " + message[0]);
			} else {
				if(logger!=null && logger.isLoggable(Level.ALL))
					logger.info("[TYReadThread] >>> Found complete Message");
			}
			// message is a copyOfRange copy, so shifting the buffer afterwards does not change the
			// queued frame.
			this.messages.add(new Frame(message));
			this.discardBytes(message.length);
			notify(); // Notify the thread waiting to consume a new message
			// Try again
			message = this.extractMessage(buffer, bufferLength);
		}
		if(bufferLength > 0) {
			if(logger!=null && logger.isLoggable(Level.ALL))
				logger.info("[TYReadThread] >>> Incomplete Message, starting Timer B...");
			// Each read cancels the previous Timer before parsing. If bytes remain, a fresh one is
			// started here, and after 500 ms discardPartialMessage trims them.
			timer = new Timer();
			ReadTimeoutTask task = new ReadTimeoutTask(this);
			timer.schedule(task, TIMEOUT_MS);
		}
	}
	
	private void skipToFrameStart() {
		// Skip all unexpected first characters
		if(bufferLength != 0) { // If no data in the buffer, nothing to skip ... 
			// buffer[0] is still read when bufferLength reaches 0; this stays in bounds because
			// the array keeps its full size.
			while(buffer[0] != TerminalApiConstants.ASCII_STX && buffer[0] != TerminalApiConstants.ASCII_ACK && buffer[0] != TerminalApiConstants.ASCII_NAK && buffer[0] != TerminalApiConstants.ASCII_EOT && bufferLength > 0) {
				if(logger!=null && logger.isLoggable(Level.ALL))
					logger.info("[TYReadThread] >>> Found incorrect first byte in buffer, skipping : " + Integer.toHexString(buffer[0]));
				discardBytes(1);
			}

			// Look for a start message inside the buffer while some data before -> need to be discarded
			for(int index=0; index < bufferLength; index++) {
				// A second STX not directly after ETX, with no ETX before it, means the frame at
				// index 0 was cut off by a new one. This is only checked when the buffer starts
				// with STX.
				if(buffer[0] == TerminalApiConstants.ASCII_STX && index > 0 && buffer[index] == TerminalApiConstants.ASCII_STX && buffer[index-1] != TerminalApiConstants.ASCII_ETX) {
					//Previous discarding needed
					
					// Double check that this is not a legit new message by checking that there is no End in all the previous data
					boolean endMessageFound = false;
					for(int endIndex=0; endIndex <= index-1; endIndex++) {
						if(buffer[endIndex] == TerminalApiConstants.ASCII_ETX) {
							endMessageFound = true;
							break;
						}
					}
					if(!endMessageFound) {
						
						if(logger!=null && logger.isLoggable(Level.ALL))
							logger.info("[TYReadThread] >>> Found a message Start before message End ! Need to discard this message before timer detected it");
						
						// Stop the Timer as it may discard a new message whereas we have detected a truncated one
						if(this.timer != null) {
							this.timer.cancel();
							this.timer.purge();
						}
						
						if(logger!=null && logger.isLoggable(Level.ALL))
							logger.info("[TYReadThread] >>> Shifting by " + index + " bytes");
						// Moves the new STX to index 0.
						discardBytes(index);
						// Discard any partial message left in the buffer.
						discardPartialMessage();
						// Stop scanning once a truncated message has been discarded
						break;
					}
				}
			}
		}
	}
    
    /**
     * Read a message from the inputstream.
     * 
     * @return the message received, wrapped up in a <i>Frame</i> object.
     * @throws InterruptedException if the waiting receive thread is interrupted.
     */
    public final synchronized Frame readMessage2() throws InterruptedException {
    	// Waits only once. If woken while the list is still empty it returns null, as it does when
    	// it takes the null queued on close. Callers treat null as a closed stream.
    	if(logger!=null && logger.isLoggable(Level.ALL))
			logger.info("readMessage()...");
    	// When communication is closed, we add a null to the messages list to unlock the blocked synchronized 
    	if(messages.isEmpty()) {
	    	wait();  // block the reception thread
    	}
    	Frame res = null;
    	if(!messages.isEmpty()) {
    		res = messages.remove(0);
    	}
    	return res;
    }

    /**
     * Reads bytes from the transport and parses them into messages until the thread is interrupted.
     */
    @Override
    public final void run() {
    	
    	try {
    		if(logger!=null && logger.isLoggable(Level.ALL))
				logger.info("[THREAD R] ______ RUN START ______");
	        // The interrupt flag is only checked between reads, so stopping waits for readBytes to
	        // return. Counts of zero or below are ignored.
	        while(!isInterrupted()) {
	        	// Read the next chunk from the transport
	        	bytesRead = this.transport.readBytes(readBuffer);
	        	if(bytesRead > 0) {
	        		if(logger!=null && logger.isLoggable(Level.ALL))
						logger.info("[TYReadThread] >>> " + String.format("Processing Stream (length=%d) ...", bytesRead));
	        		
	        		// If stream has been received, disable the timer if any
	        		if(this.timer != null) {
	        			// New bytes may complete the pending frame, so Timer B must not trim it
	        			// now. parseBuffer restarts the timer if a partial frame remains.
	        			this.timer.cancel();
	        			this.timer.purge();
	        		}
	        		
	        		synchronized (buffer) {
	        			makeRoomForReadBytes();
	        			// Don't reset buffer at each loop
	        			for(int i=0; i < bytesRead; i++) {
	        				buffer[bufferLength+i] = readBuffer[i];
	        			}
	        			bufferLength += bytesRead;
	        			
	        			// Parse the buffer
	        			parseBuffer();
	        		}
	        	}
	        }
		} catch(IOException e) {
			if(logger!=null && logger.isLoggable(Level.ALL))
				logger.info("Closed stream " + e.getMessage());
			// Unblock the thread waiting for a message
			synchronized(this) {
				// Only an IOException queues this null. An interrupt ends the loop without waking
				// readMessage2.
				messages.add(null);
				this.notify();
			}
		}
    	if(logger!=null && logger.isLoggable(Level.ALL))
			logger.info("[THREAD R] ______ RUN END ______");
    }

}
