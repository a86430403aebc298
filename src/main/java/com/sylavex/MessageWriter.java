package com.sylavex;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * run() returns at once, so writeMessage executes on the thread that calls it.
 */
public final class MessageWriter extends Thread {
	
	private Logger logger;
	private ByteTransport transport;
	
	/**
     * Constructor.
     * 
     * @param transport the byte level transport used to send messages.
     */
    public MessageWriter(ByteTransport transport, Logger logger) {
    	this.transport = transport;
    	this.logger = logger;
    }

    /**
     * Send an already framed message through the transport.
     * 
     * @param frameInternal the frame to send
     * @throws IOException
     */
    public final void writeMessage(Frame frameInternal) throws IOException {
    	// data is written as is, so it must already hold the complete frame. The two log lines
    	// differ only in formatting.
    	transport.writeBytes(frameInternal.data);
	    
	    if(logger!=null && logger.isLoggable(Level.ALL))
			logger.info("[TYWriteThread] Message sent : " + BufferFormatter.format(frameInternal.data, frameInternal.length()));
	    if(logger!=null && logger.isLoggable(Level.ALL))
			logger.info("[TYWriteThread] Message sent : " + ThreadUtil.toText(frameInternal.data));
	}

	@Override
	public final void run() {
		// Nothing to do
	}

}
