/*
 * Builds the dict that JS receives for a SylavexResponse by starting from the caller's map and
 * adding five status fields. The fields are computed once, in the constructor, from the response;
 * later changes to that response do not change the dict.
 */
package com.sylavex.mpos.lib;

import com.sylavex.common.client.model.ExtendedResult;
import com.sylavex.common.client.model.GlobalStatus;
import com.sylavex.common.client.model.SylavexResponse;

import java.util.List;
import java.util.Map;

import org.appcelerator.kroll.KrollDict;

/**
 * A KrollDict handed to JS: the caller's dict plus five fields derived from the SylavexResponse.
 */
public class SylavexResponseProxy extends KrollDict {
	private static final long serialVersionUID = -4885901400881763130L;

	// Standard Debugging variables
	private static final String TAG = "SylavexResponseProxy"; 
	
	private SylavexResponse mSylavexResponse;
	
	public SylavexResponseProxy(SylavexResponse sylavexResponse, Map<String, Object> dict) {
		super(dict);
		
		mSylavexResponse = sylavexResponse;

		// These puts run after super(dict), so a caller key with the same name is overwritten.
		put("globalStatus", getGlobalStatus());
		put("extendedResultCode", getExtendedResultCode());
		put("extendedResultList", getExtendedResultList());
		put("globalStatusEnum", getGlobalStatusEnum());
        put("isSuccessful", getIsSuccessful());
	}
	
	/**
	 * A null status maps to "Unknown", and so does any status not covered by the switch.
	 */
	private String globalStatusToString(GlobalStatus globalStatus) {
		if (globalStatus == null) {
			return "Unknown";
		}
		if (globalStatus == GlobalStatus.SUCCESS) {
			return "Success";
		}
		switch (globalStatus) {
			case SUCCESS:
				return "Success";
			case ERROR:
				return "Error";
			case REFUSED:
				return "Refused";
			case INTERMEDIATE:
				return "Intermediate";
			default:
				return "Unknown";
		}
	}

	String getGlobalStatus() {
		return globalStatusToString(mSylavexResponse.getGlobalStatus());
	}

    Integer getExtendedResultCode() {
    	ExtendedResult code = mSylavexResponse.getExtendedResultCode();
    	// A null code becomes a null entry in the dict, not -1.
    	return code == null ? null : code.ordinal();
    }

    private int[] extendedResultListToArray(List<Integer> resultList) {
    	// A null list yields an empty array. Example: [3, 7] gives {3, 7}, while a null element
    	// throws NullPointerException when it is unboxed.
    	int[] array = resultList == null ? new int[0] : new int[resultList.size()];
    	if (resultList != null) {
    	    int i = 0;
    	    for (Integer result : resultList) {
    	        array[i++] = result;
    	    }
    	}
    	return array;
    }
    
    int[] getExtendedResultList() {
    	List<Integer> resultList = mSylavexResponse.getExtendedResultList();
    	return extendedResultListToArray(resultList);
    }
    
    Integer getGlobalStatusEnum() {
    	GlobalStatus code = mSylavexResponse.getGlobalStatus();
    	return code == null ? null : code.ordinal();
    }

    Boolean getIsSuccessful() {
        return mSylavexResponse.isSuccessful();
    }

}
