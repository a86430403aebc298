/*
 * Adds the data and notification callbacks of UIExtendedCallback to the base UI callback. Each
 * callback passes to the inherited fireSylavexResponse an event name equal to its own method name,
 * the original response and a KrollDict payload. The four data callbacks marshal their
 * GetDataResponse through Marshalling.getDataResponseToJSON, so the transaction and reconciliation
 * callbacks share one payload shape.
 */
package com.sylavex.mpos.lib;

import com.sylavex.common.client.callback.UIExtendedCallback;
import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.SylavexResponse;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;

public class SylavexExtendedUICallback extends SylavexUICallback implements UIExtendedCallback {
	
	/**
	 * The proxy is only passed on to the base callback; this class keeps no state of its own.
	 */
	public SylavexExtendedUICallback(KrollProxy proxy) {
		super(proxy);
	}


	@Override
	public void getReconciliationEnded(GetDataResponse getReconciliationResponse) {
		// A reconciliation result uses the same marshalling as a transaction result; whichever
		// list is null is simply absent from the payload.
		KrollDict response = Marshalling.getDataResponseToJSON(getReconciliationResponse);
		
		fireSylavexResponse("getReconciliationEnded", getReconciliationResponse, response);
	}

	@Override
	public void getReconciliationListEnded(GetDataResponse getReconciliationListResponse) {
		KrollDict response = Marshalling.getDataResponseToJSON(getReconciliationListResponse);
		
		fireSylavexResponse("getReconciliationListEnded", getReconciliationListResponse, response);		
	}

	@Override
	public void getTransactionEnded(GetDataResponse getTransactionResponse) {
		KrollDict response = Marshalling.getDataResponseToJSON(getTransactionResponse);
		
		fireSylavexResponse("getTransactionEnded", getTransactionResponse, response);
	}

	@Override
	public void getTransactionListEnded(GetDataResponse getTransactionListResponse) {
		KrollDict response = Marshalling.getDataResponseToJSON(getTransactionListResponse);
		
		fireSylavexResponse("getTransactionListEnded", getTransactionListResponse, response);
	}


	@Override
	public void sendNotificationEnded(SylavexResponse notificationResponse) {
		// A notification result has no data of its own to marshal, so an empty dict is sent as the
		// payload.
		fireSylavexResponse("sendNotificationEnded", notificationResponse, new KrollDict());
	}
		

}
