/*
 * Converts between the payment client's Java model objects and KrollDict maps exchanged with the
 * JavaScript layer. The outgoing methods (…ToJSON) build each map through a JSon wrapper, so a
 * null field simply leaves its key out, and they encode enums as their ordinal ints. The incoming
 * methods (…FromJSON) read the same keys back and rebuild the Java request objects. They turn
 * ordinals back into constants through the nested converter classes, which throw
 * IllegalArgumentException on unknown values. Nested lists and currencies become arrays of
 * KrollDicts or sub-maps built by the private helpers.
 */
package com.sylavex.mpos.lib;

import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.Currency;
import com.sylavex.common.client.model.GetDataRequest;
import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.LoadBalancingAlgorithm;
import com.sylavex.common.client.model.LoginRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.NotificationMode;
import com.sylavex.common.client.model.NotificationRequest;
import com.sylavex.common.client.model.Reconciliation;
import com.sylavex.common.client.model.RequestFilter;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TimePeriod;
import com.sylavex.common.client.model.Transaction;
import com.sylavex.common.client.model.TransactionRequest;
import com.sylavex.common.client.model.TransactionResponse;
import com.sylavex.common.client.model.TransactionType;
import com.sylavex.common.client.model.ViewName;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.appcelerator.kroll.KrollDict;

/**
 * JSONification :D
 */
public class Marshalling {
	
	/**
	 * Marshal a UIRequest into JSON.
	 */
	public static KrollDict uiRequestToJSON(UIRequest request) {
		JSon json = new JSon();
		
		// ordinal() is called straight away, so getActionType() and getCode() must not return
		// null, unlike the other fields, which JSon drops silently when null.
		json.addInteger("actionType", request.getActionType().ordinal());
		json.add("message", request.getMessage());
		
		// The key is "timeout" even though the value is in milliseconds, taken from
		// getTimeoutMs().
		json.addLong("timeout", request.getTimeoutMs());
		
		json.addBool("authenticationNeeded", request.isAuthenticationNeeded());
		json.add("labelList", request.getLabelList());
		json.addInteger("code", request.getCode().ordinal());

		// Marshall the properties.
		Set<String> properties = request.getProperties();
		// A null or empty set leaves "properties" out entirely, rather than sending an empty
		// array.
		if (properties != null && !properties.isEmpty()) {
			// The set is copied into a plain String[] in its iteration order; cpt is the next free
			// slot and ends equal to properties.size().
			String[] propertiesArray = new String[properties.size()];
			
			int cpt = 0;
			for (String property : properties) {
				propertiesArray[cpt] = property;
				cpt++;
			}
			
			json.add("properties", propertiesArray);
		}
		
		return json.get();
	}
	
	/**
	 * A null list yields an empty array rather than null, so callers always get an array and the
	 * "currencyList" key is always present. Order follows the list, e.g. [EUR, USD] gives two
	 * dicts at indices 0 and 1.
	 */
	private static KrollDict[] currencyListToArray(List<Currency> list) {
		KrollDict[] currencyArray;
		if (list == null) {
			currencyArray = new KrollDict[0];
		}
		else {
			currencyArray = new KrollDict[list.size()];

			int i = 0;
			for (Currency currency : list) {
				currencyArray[i++] = currencyToJSON(currency);
			}
		}

		return currencyArray;
	}
	
	/**
	 * Marshal a Currency into JSON.
	 */
	private static KrollDict currencyToJSON(Currency currency) {
		// A null currency still returns an empty dict, so the "currency" key written by
		// transactionToJSON is always present, possibly as {}.
		JSon json = new JSon();

		if (currency != null) {
			json.add("alphaCode", currency.getAlphaCode());
			json.addInteger("fraction", currency.getFraction());
			json.addInteger("numericalCode", currency.getNumericalCode());
		}

		return json.get();
	}
	
	/**
	 * Marshal a LoginResponse into JSON.
	 */
	public static KrollDict loginResponseToJSON(LoginResponse response) {
		JSon json = new JSon();

		json.add("globalStatus", response.getGlobalStatus());

		// getExtendedResultList() must be non-null here, since toArray() is called on it without a
		// check.
		json.add("extendedResultList", response.getExtendedResultList().toArray());
		json.add("token", response.getToken());
		json.add("permanentToken", response.getPermanentToken());
		json.add("currencyList", currencyListToArray(response.getCurrencyList()));
		json.addInteger("accessLevel", response.getAccessLevel());

		// Marshall all the properties.
		Map<String, String> propertyMap = response.getPropertyMap();
		// Each property is written at the top level of the same map, so a property named like an
		// earlier key, such as "token", replaces that value; properties with null values are
		// skipped.
		if (propertyMap != null) {
			for (String mapKey : propertyMap.keySet()) {
				json.add(mapKey, propertyMap.get(mapKey));
			}
		}

		return json.get();
	}
	
	/**
	 * Marshal a TransactionResponse into JSON.
	 */
	public static KrollDict transactionResponseToJSON(TransactionResponse response) {
		JSon json = new JSon();

		json.add("customerTicket", response.getCustomerTicket());
		json.add("handWrittenTicket", response.getHandWrittenTicket());

		json.add("dateTime", response.getDateTime());

		return json.get();
	}
	
	public static KrollDict terminalInformationToJSON(TerminalInformation terminalInformation) {
		JSon json = new JSon();

		json.add("serialNumber", terminalInformation.getSerialNumber());
		json.add("version", terminalInformation.getClientVersion());

		return json.get();
	}
	
	/**
	 * Each getter's value goes into the map as returned, apart from amountInCents, which is added
	 * as a Long, and the currency, which becomes a nested dict.
	 */
	private static KrollDict transactionToJSON(Transaction t) {
		JSon json = new JSon();
		
		json.add("identifier", t.getIdentifier());
		json.add("dateTime", t.getDateTime());
		json.add("amountAlpha", t.getAmountAlpha());
		json.add("status", t.getStatus());
		json.add("type", t.getType());
		json.add("userLogin", t.getUserLogin());
		json.add("scheme", t.getScheme());
		json.add("terminalSerialNumber", t.getTerminalSerialNumber());
		json.add("detailedStatus", t.getDetailedStatus());
		json.add("reconciliationStatus", t.getReconciliationStatus());
		json.add("customerTicket", t.getCustomerTicket());
		json.add("handwrittenTicket", t.getHandwrittenTicket());
		json.addLong("amountInCents", t.getAmountInCents());
		json.add("currency", currencyToJSON(t.getCurrency()));
		
		return json.get();
	}
	
	private static KrollDict reconciliationToJSON(Reconciliation r) {
		JSon json = new JSon();
		
		json.add("identifier", r.getIdentifier());
		json.add("dateTime", r.getDateTime());
		json.add("status", r.getStatus());
		json.add("debitCount", r.getDebitCount());
		json.add("debitAmountAlpha", r.getDebitAmountAlpha());
		json.add("reversalCount", r.getReversalCount());
		json.add("reversalAmountAlpha", r.getReversalAmountAlpha());
		json.add("refundCount", r.getRefundCount());
		json.add("refundAmountAlpha", r.getRefundAmountAlpha());
		json.add("report", r.getReport());
		
		return json.get();
	}
	
	/**
	 * transactions must be non-null; getDataResponseToJSON checks this before calling. The array
	 * length equals the list size, and i walks it in list order.
	 */
	private static KrollDict[] transactionListToJSON(List<Transaction> transactions) {
		KrollDict[] transactionListJson = new KrollDict[transactions.size()];
		
		int i = 0;
		for (Transaction t : transactions) {
			transactionListJson[i++] = transactionToJSON(t);			
		}

		return transactionListJson;
	}
	
	private static KrollDict[] reconciliationListToJSON(List<Reconciliation> reconciliations) {
		KrollDict[] reconciliationListJson = new KrollDict[reconciliations.size()];

		int i = 0;
		for (Reconciliation r : reconciliations) {
			reconciliationListJson[i++] = reconciliationToJSON(r);
		}

		return reconciliationListJson;
	}
	
	/**
	 * Marshal a GetDataResponse into JSON.
	 */
	public static KrollDict getDataResponseToJSON(GetDataResponse getDataResponse) {
		JSon json = new JSon();
		
		List<Transaction> transactions = getDataResponse.getTransactionList();
		// A null list omits the key, while an empty list still produces an empty array, so the
		// JavaScript side can tell "not returned" from "none found".
		if (transactions != null) {
			json.add("transactionList", transactionListToJSON(transactions));
		}
		
		List<Reconciliation> reconciliations = getDataResponse.getReconciliationList();
		if (reconciliations != null) {
			json.add("reconciliationList", reconciliationListToJSON(reconciliations));
		}

		return json.get();
	}

	/**
	 * Marshal an object which is really an array of objects to an array of Strings.
	 */
	private static String[] objectsToStringArray(Object[] objects) {
		// Each element is cast to String, so a non-String element throws ClassCastException; null
		// elements pass through as null.
		String[] array = new String[objects.length];

		for (int i = 0; i < objects.length; i++) {
			array[i] = (String)objects[i];
		}

		return array;
	}
	
	/**
	 * Convert a JSON representation of a LoginRequest into a representation inside Java.
	 */
	public static LoginRequest loginRequestFromJSON(KrollDict request) {		
		// Both URL list spellings are read here through getNepwebUrlList, as for the data and
		// notification requests.
		String username = request.getString("username");
		// Can be null.
		String password = request.getString("password");
		// Can be null.
		String token = request.getString("token");
				
		// URL is mandatory.
		String[] nepWebUrlList = objectsToStringArray(getNepwebUrlList(request));
		// The int is mapped back to a constant by matching ordinals; a value that matches no
		// constant listed in the converter throws IllegalArgumentException before the request is
		// built.
		LoadBalancingAlgorithm loadBalancingAlgorithm = LoadBalancingAlgorithmConvert.enumConstant(request.getInt("loadBalancingAlgorithm"));
			
		String supplierName = request.getString("supplierName");
			
		// The cast gives the null literal the static type String, which fixes that argument's type
		// when the constructor is chosen.
		LoginRequest loginRequest = new LoginRequest(username, password, token, nepWebUrlList, loadBalancingAlgorithm, (String)null, supplierName);
			
		return loginRequest;
	}
	
	public static Currency currencyFromJSON(KrollDict json) {
		String alphaCode = json.getString("alphaCode");
		// fraction and numericalCode are read as primitive ints, matching the Integer values
		// written by currencyToJSON.
		int fraction = json.getInt("fraction");
		int numericalCode = json.getInt("numericalCode");
		
		Currency currency = new Currency(alphaCode, fraction, numericalCode);
		
		return currency;
	}
	public static TransactionRequest transactionRequestFromJSON(KrollDict request) {
		
		int transactionType = request.getInt("type");
		
		
		TransactionType type = TransactionTypeConvert.enumConstant(transactionType);
		
		// The amount is read as an int and widened to long, so the accepted range is that of int;
		// for example, 1250 becomes 1250L.
		long amount = request.getInt("amount");
		
		// "currency" must hold a map-like value; it is wrapped in a new KrollDict so that
		// currencyFromJSON can use the typed getters.
		@SuppressWarnings("unchecked")
		Map<String, Object> currencyJSON = (Map<String, Object>) request.get("currency");
		Currency currency = currencyFromJSON(new KrollDict(currencyJSON));
		
		
		
		boolean forceCall = request.getBoolean("forceCall");
		
		
		String merchantTransactionId = request.getString("merchantTransactionId");
		String refMerchantTransactionId = request.getString("refMerchantTransactionId");
		// refMerchantTransactionId is not a constructor argument, so it is set afterwards and may
		// be null.
		TransactionRequest transactionRequest = new TransactionRequest(type, amount, currency, forceCall, merchantTransactionId);
		transactionRequest.setRefMerchantTransactionId(refMerchantTransactionId);
		
		return transactionRequest;

	}
	
	private static RequestFilter requestFilterFromJSON(KrollDict filter) {
		RequestFilter result;
		// A missing "requestFilter" gives a null filter, which is passed on to GetDataRequest as
		// is.
		if (filter == null) {
			result = null;
		}
		else {
			int periodCount = filter.getInt("periodCount");
			TimePeriod timePeriod = TimePeriodConvert.enumConstant(filter.getInt("timePeriod"));
			int page = filter.getInt("page");
			int perPage = filter.getInt("perPage");
			
			result = new RequestFilter(periodCount, timePeriod, page, perPage);
		}
		return result;
		
	}
	private static Object[] getNepwebUrlList(KrollDict request) {
		// The "nepWebUrlList" key is checked first, so if both spellings are present, the
		// "nepwebUrlList" value is ignored.
		Object obj = request.get("nepWebUrlList");
		if (obj == null) {
			obj = request.get("nepwebUrlList");
		}
		if (obj == null) {
			throw new IllegalArgumentException("nepWebUrlList property is required");
		}
		// Only a Java object array is accepted; any other value type, even a non-null one, is
		// rejected with IllegalArgumentException.
		if (!(obj instanceof Object[])) {
			throw new IllegalArgumentException("nepWebUrlList property must be an array");
		}
		return (Object[])obj;
	}
	public static GetDataRequest getDataRequestFromJSON(KrollDict request) {
		
		String username = request.getString("username");
		String permanentToken = request.getString("permanentToken");
		String[] nepWebUrlList = objectsToStringArray(getNepwebUrlList(request));
		LoadBalancingAlgorithm loadBalancingAlgorithm = LoadBalancingAlgorithmConvert.enumConstant(request.getInt("loadBalancingAlgorithm"));
		ViewName viewName = ViewNameConvert.enumConstant(request.getInt("viewName"));
		String objectIdentifier = request.getString("objectIdentifier");
		// getKrollDict returns the nested filter map; when it is absent, requestFilterFromJSON
		// receives null and no filter is built.
		RequestFilter requestFilter = requestFilterFromJSON(request.getKrollDict("requestFilter"));
		
		GetDataRequest getDataRequest = new GetDataRequest(username, permanentToken, nepWebUrlList,
				loadBalancingAlgorithm, viewName, objectIdentifier, requestFilter);
		
		return getDataRequest;
	}
	
	public static NotificationRequest notificationRequestFromJSON(KrollDict request) {
		
		String username = request.getString("username");
		String permanentToken = request.getString("permanentToken");
		String[] nepWebUrlList = objectsToStringArray(getNepwebUrlList(request));

		LoadBalancingAlgorithm loadBalancingAlgorithm = LoadBalancingAlgorithmConvert.enumConstant(request.getInt("loadBalancingAlgorithm"));
		String notificationContact = request.getString("notificationContact");
		String notificationContent = request.getString("notificationContent");
		// The mode int goes through NotificationModeConvert, which accepts only the SMS and EMAIL
		// ordinals.
		NotificationMode notificationMode = NotificationModeConvert.enumConstant(request.getInt("notificationMode"));
		
		NotificationRequest notificationRequest = new NotificationRequest(username, permanentToken, nepWebUrlList,
				loadBalancingAlgorithm, notificationContact, notificationContent, notificationMode);
		
		return notificationRequest;
	}


	/**
	 * Each converter compares the int with the ordinals of the constants it lists, in order, and
	 * returns the first match. Any other int throws, e.g. -1 always does, since ordinals are never
	 * negative. These ints are the same ordinal encoding that uiRequestToJSON sends out.
	 */
	static class TransactionTypeConvert {
		public static TransactionType enumConstant(int p_int) {
			TransactionType value;
			if (p_int == TransactionType.CREDIT.ordinal()) {
				value = TransactionType.CREDIT;
			}
			else  if (p_int == TransactionType.DEBIT.ordinal()) {
				value = TransactionType.DEBIT;
			}
			else  if (p_int == TransactionType.DUPLICATE.ordinal()) {
				value = TransactionType.DUPLICATE;
			}
			else  if (p_int == TransactionType.HARDWARE_REPORT.ordinal()) {
				value = TransactionType.HARDWARE_REPORT;
			}
			else  if (p_int == TransactionType.VOID.ordinal()) {
				value = TransactionType.VOID;
			}
			else {
				throw new IllegalArgumentException("Invalid enum value");
			}
			return value;
		}
	}
	
	static class LoadBalancingAlgorithmConvert {
		public static LoadBalancingAlgorithm enumConstant(int p_int) {
			LoadBalancingAlgorithm value;
			// The three listed ordinals are the only accepted values; the request is never built
			// with a default algorithm.
			if (p_int == LoadBalancingAlgorithm.FIRST_ALIVE.ordinal()) {
				value = LoadBalancingAlgorithm.FIRST_ALIVE;
			}
			else  if (p_int == LoadBalancingAlgorithm.LAST_ALIVE.ordinal()) {
				value = LoadBalancingAlgorithm.LAST_ALIVE;
			}
			else  if (p_int == LoadBalancingAlgorithm.ROUND_ROBIN.ordinal()) {
				value = LoadBalancingAlgorithm.ROUND_ROBIN;
			}
			else {
				throw new IllegalArgumentException("Invalid enum value");
			}
			return value;
		}
	}

	static class ViewNameConvert {
		public static ViewName enumConstant(int p_int) {
			ViewName value;
			// Only the transaction and reconciliation views are accepted by this converter.
			if (p_int == ViewName.Transaction_View.ordinal()) {
				value = ViewName.Transaction_View;
			}
			else  if (p_int == ViewName.Reconciliation_View.ordinal()) {
				value = ViewName.Reconciliation_View;
			}
			else {
				throw new IllegalArgumentException("Invalid enum value");
			}
			return value;
		}
	}

	static class NotificationModeConvert {
		public static NotificationMode enumConstant(int p_int) {
			NotificationMode value;
			if (p_int == NotificationMode.SMS.ordinal()) {
				value = NotificationMode.SMS;
			}
			else  if (p_int == NotificationMode.EMAIL.ordinal()) {
				value = NotificationMode.EMAIL;
			}
			else {
				throw new IllegalArgumentException("Invalid enum value");
			}
			return value;
		}
	}
	
	static class TimePeriodConvert {
		public static TimePeriod enumConstant(int p_int) {
			TimePeriod value;
			// The HOUR, DAY and MONTH ordinals are accepted; periodCount in the filter is read
			// separately as a plain int.
			if (p_int == TimePeriod.HOUR.ordinal()) {
				value = TimePeriod.HOUR;
			}
			else  if (p_int == TimePeriod.DAY.ordinal()) {
				value = TimePeriod.DAY;
			}
			else  if (p_int == TimePeriod.MONTH.ordinal()) {
				value = TimePeriod.MONTH;
			}
			else {
				throw new IllegalArgumentException("Invalid enum value");
			}
			return value;
		}
	}
}
