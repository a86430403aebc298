package com.sylavex;

import android.content.Context;

import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.nepsa.utils.SylavexLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * 
 *	\brief Library to work with Sylavex devices
 *
 *	Runs in several mode:
 * 	<ul>
 * 		<li>Network</li>
 * 		<li>Bluetooth</li>
 * 		<li>USB</li>
 * 	</ul>
 * 
 */
public final class SylavexLib {

	public static UICallback uiCallback;
	
	public static Context appContext;
	
	
	

    /**
     *  Connection to physical device used to send SYLAVEX_MESSAGEs
     */
     public PhysicalInterface physicalInterface = null;

     /**
     *  Object responsible for reading and acknowledging SYLAVEX_MESSAGEs 
     *  replies from the device
     */
     public MessageProxy proxy = null;

     /**
     *  List of SYLAVEX_MESSAGEs handled by the library, identified by their hashcode
     */
     public final Map<Long, NepMessage> messages = new HashMap<Long, NepMessage>();

     /**
     *  Connection string of the current interface
     */
     private String connectionString = null;

     /**
      * \brief Close the Sylavex library and associated objects
      * \return always 1
      */
     public final int close() {
         //Initialization
    	 SylavexLogger.sylavexLogger.info("CloseNepLib() called");

         //Shutting down the proxy
         if (proxy != null) {
             SylavexLogger.sylavexLogger.info("CloseNepLib() Proxy deletion needed");
             proxy.shutdown();
             proxy = null;
         }

         //Closing the instance and freeing resources
         if (physicalInterface != null) {
             SylavexLogger.sylavexLogger.info("CloseNepLib() Physical interface deletion needed");
             physicalInterface.close2();
             physicalInterface = null;
         }

         //Do some cleanup
         if (!messages.isEmpty()) {
        	 SylavexLogger.sylavexLogger.warning("CloseNepLib() Message not freed found :" + messages.size());
         }

         //Cleanup our message list
         messages.clear();
         SylavexLogger.sylavexLogger.info("CloseNepLib() returned " + 1);

         return 1;
     };

     /**
      * \brief Free a SYLAVEX_MESSAGE instance 
      * \param messageId the index of the message to be removed
      * \return 1 if operation was successful, -1 otherwise
      */
     public final int freeMessage(long messageId) {
         int result = -1;

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
             SylavexLogger.sylavexLogger.fine("FreeNepMessage() called with " + messageId);
         }

         if (messages.remove(messageId) == null) {
             SylavexLogger.sylavexLogger.severe("FreeNepMessage() message not found");
         } else {
             //Return value
             result = 1;
         }

         //And returns our result
         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
             SylavexLogger.sylavexLogger.fine("FreeNepMessage() returned " + result);
         }
         return result;
     }

     /**
      * \brief Pop a SYLAVEX_MESSAGE from the received message stack
      * \param messageId the index of the message we want to get
      * \param mstimeout the requested timeout in milliseconds (the wait is fixed at 10 ms)
     */
     public final int receiveMessage(long messageId, int mstimeout) {
         int result = -1;

         if (physicalInterface == null) {
        	 SylavexLogger.sylavexLogger.severe("ReceiveNepMessage() library not initialized step 1");
         } else if (proxy == null) {
        	 SylavexLogger.sylavexLogger.severe("ReceiveNepMessage() library not initialized step 2");
         } else {
             //Find our message
             NepMessage message = messages.get(messageId);
             if (message == null) {
            	 SylavexLogger.sylavexLogger.severe("ReceiveNepMessage() message not found");
             } else {
                 //Get a reference to our proxy
            	 MessageProxy currProxy = proxy;
                 result = 0;

                 long start = System.currentTimeMillis();
                 do {
                     //We lock the queue
                     currProxy.messageLock.lock();
                     {
                         //We check if we have data
                         if (!currProxy.pendingMessages.isEmpty()) {
                             //Retrieve the new message
                             NepMessage msg = currProxy.pendingMessages.get(0);

                             //Remove it from the queue and copy it into our message
                             currProxy.pendingMessages.remove(0);
                             message.message = msg.message;
                             //And set our result
                             result = 1;
                         }

                     }
                     //Unlock the queue
                     currProxy.messageLock.unlock();

                     //And wait for 1ms
                     if (result == 0) {
                         ByteUtils.sleep(1);
                     }
                 } while (result == 0 && !ByteUtils.isElapsed(start, 10));
                 if (result == 1) {
                     SylavexLogger.sylavexLogger.info("Message Received : " + message.message);
                 }
             }
         }

         if (result != 0) {
             if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
                 SylavexLogger.sylavexLogger.fine("ReceiveNepMessage() returned " + result);
             }
         }
         return result;
     }

     /**
      * \brief Set a field for a given SYLAVEX_MESSAGE instance
      * \param messageId the index of the message we want to set the field into
      * \param fieldId the id of the field we want to set ( NEP_STANDARD_FIELD or a custom field )
      * \param value the value of the field to set
     */
     public final int setField(long messageId, String fieldId, String value) {
         int result = -1;

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        	 	SylavexLogger.sylavexLogger.fine("SetNepField() called with " + messageId + " " + fieldId + " " + value);
         }

         //Find our message
         NepMessage message = messages.get(messageId);
         if (message == null) {
             result = -1;
         } else {
             //Set the field value in our message
             result = message.setField(fieldId, value);
         }

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        	 	SylavexLogger.sylavexLogger.fine("SetNepField() returned " + result);
         }
         return result;
     }

     /**
      * \brief Open a physical interface to a device and starts the proxy
      * \param eftAddress the string describing the interface to use
      * \return 1 if operation succeeded, -1 if the operation failed, 0 if type was not recognized
      */
     public final int initLib(String eftAddress) {
         int result = 0;

         //A connection string is already open
         if ((connectionString != null) &&
             (proxy != null) &&
             (connectionString.contentEquals(eftAddress)) &&
             (physicalInterface != null)) {
        	 SylavexLogger.sylavexLogger.warning("InitNepLib() already running");
             result = 1;
         } else {
             connectionString = eftAddress;
             //Initialization
             SylavexLogger.sylavexLogger.info("InitNepLib() called with " + eftAddress);

             //Clean previous instances
             close();

             if (eftAddress.contentEquals("COM")) {
            	 SylavexLogger.sylavexLogger.severe("InitNepLib() Search for Serial Port NOT YET DONE !!!");
                 result = 0;
             } else if (eftAddress.startsWith("BT") || eftAddress.startsWith("USB")) {
                 try {
                     physicalInterface = new UsbCardReaderThread();
                     result = physicalInterface.open2(eftAddress);
                     if ((result <= 0) && (eftAddress.startsWith("BT"))) {
                         physicalInterface.close2();
                         physicalInterface = new BluetoothReaderConnection();
                         result = physicalInterface.open2(eftAddress);
                     }
                 } catch (Exception e0) {
                	 if(e0 != null && e0.getMessage() != null && e0.getMessage().contains("USB_PAX")){
                		 physicalInterface = new UsbPaxThread();
                		 result = physicalInterface.open2(eftAddress);
                	 }else{
                		 throw e0;
                	 }
                 }

             } else if (eftAddress.startsWith("btspp://")) {
            	 String btName = eftAddress;
            	 if(!eftAddress.contains("authenticate")){
            		 btName+=":1;authenticate=false;encrypt=false;master=false";
            	 }
                 physicalInterface = new BluetoothReaderConnection();
                 result = physicalInterface.open2(btName);
             }
             else if (eftAddress.contains(":")) {
                 physicalInterface = new Ipv4Connection();
                 result = physicalInterface.open2(eftAddress);
             } else {
            	 SylavexLogger.sylavexLogger.severe("InitNepLib() Serial Port NOT YET DONE !!!");
                 result = 0;
             }

             //Check our result
             if (result > 0) {
                 proxy = new MessageProxy(physicalInterface, false);
             } else {
                 //Freeing if we still have a physical interface
                 if (physicalInterface != null) {
                     physicalInterface.close2();
                     physicalInterface = null;
                 }
             }
             SylavexLogger.sylavexLogger.info("InitNepLib() returned " + result);
         }
         return result;
     }

     /**
      * \brief Get a field value for a given SYLAVEX_MESSAGE instance
      * \param messageId the index of the message we want to get the field from
      * \param fieldId the id of the field we want to get ( NEP_STANDARD_FIELD or a custom field )
      * \return the string value of the field, null if the field value was not found
      */
     public final String getField(long messageId, String fieldId) {
         String result = null;

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        	 SylavexLogger.sylavexLogger.fine("getNepField() called with " + messageId + " " + fieldId);
         }

         //Find our message
         NepMessage message = messages.get(messageId);
         if (message == null) {
        	 SylavexLogger.sylavexLogger.severe("GetNepField() message not found");
         } else {
             //Get the field value from our message
             result = message.getField(fieldId);

             if (result != null) {
                 if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
                	 SylavexLogger.sylavexLogger.fine("GetNepField() returned " + result);
                 }
             } else {
                 if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
                	 SylavexLogger.sylavexLogger.fine("GetNepField() field not found");
                 }
             }
         }
         return result;
     }

     /**
      * \brief Get the name of a field at a given index for a given SYLAVEX_MESSAGE instance
      * \param messageId the index of the message we want to get the field name from
      * \param id the index of the field we want to get
      * \return the name of the field, null if the message was not found
      */
     private String getFieldName(long messageId, int id) {
         String result = null;

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        	 SylavexLogger.sylavexLogger.fine("GetNepFieldNameAt() called with " + messageId + " " + id);
         }

         //Find our message
         NepMessage message = messages.get(messageId);
         if (message == null) {
             SylavexLogger.sylavexLogger.severe("GetNepField() message not found");
         } else {
             //Get the field name in our message
             result = message.getFieldNameAt(id);
         }
         return result;
     }

     /**
      * \brief Get a field value for a given SYLAVEX_MESSAGE instance
      * \param messageId the index of the message we want to get the field from
      * \param fieldId the id of the field we want to get ( NEP_STANDARD_FIELD or a custom field )
      * \param id the index of the value we want to read
      * \return the string value of the field, null if the field value was not found
      */
     public final String getRepeatableField(long messageId, String fieldId, int id) {
         String result = null;

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        	 SylavexLogger.sylavexLogger.fine("GetRepeatableNepField() called with " + messageId + " " + fieldId + " " + id);
         }

         //Find our message
         NepMessage message = messages.get(messageId);
         if (message == null) {
             SylavexLogger.sylavexLogger.severe("GetRepeatableNepField() message not found");
         } else {
             //Get the field value from our message
             result = message.getField(fieldId, id);

             if (result != null) {
                 if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
                	 SylavexLogger.sylavexLogger.fine("GetRepeatableNepField() returned" + result);
                 }
             } else {
                 if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
                	 SylavexLogger.sylavexLogger.fine("GetRepeatableNepField() field not found");
                 }
             }
         }
         return result;
     }

     /**
      * \brief Sending a SYLAVEX_MESSAGE to the Sylavex device
      * \param messageId the index of the message we want to send
      * \return the proxy's result if the message was sent, -1 if the operation failed
      */
     public final int sendMessage(long messageId) {
         int result = -1;

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        	 SylavexLogger.sylavexLogger.fine("SendNepMessage() called with " + messageId);
         }

         if (physicalInterface == null) {
        	 SylavexLogger.sylavexLogger.severe("SendNepMessage() library not initialized step 1");
             result = -1;
         } else if (proxy == null) {
        	 SylavexLogger.sylavexLogger.severe("SendNepMessage() library not initialized step 2");
             result = -1;
         } else {
             //Find our message
             NepMessage message = messages.get(messageId);
             if (message == null) {
            	 SylavexLogger.sylavexLogger.severe("SendNepMessage() message not found");
                 result = -1;
             } else {
            	 SylavexLogger.sylavexLogger.info("Message sent : " + message.message);
                 result = proxy.sendMessage(message);
             }
         }

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
        	 SylavexLogger.sylavexLogger.fine("SendNepMessage() returned " + result);
         }
         return result;
     }

     /**
      * \brief Create a new SYLAVEX_MESSAGE instance
      * \return the index of the new message
      */
     public final long createMessage() {

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
             SylavexLogger.sylavexLogger.fine("CreateNepMessage() called");
         }

         //Create our new NepMessage and adds it to the list
         NepMessage message = new NepMessage();
         messages.put((long) message.hashCode(), message);

         if (SylavexLogger.sylavexLogger.isLoggable(Level.FINE)) {
             SylavexLogger.sylavexLogger.fine("CreateNepMessage() returned " + message);
         }
         return message.hashCode();
     }
}
