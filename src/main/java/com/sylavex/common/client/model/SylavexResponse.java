package com.sylavex.common.client.model;

import java.util.List;

/**
 * Base response. The status is kept as the raw string and converted on each read. Extended results
 * are kept as raw integers and mapped only by getExtendedResultCode.
 */
public class SylavexResponse {

	/**
	 * Status of the response in String format.
	 */
	private String globalStatus;
	
	/**
	 * List of extended result codes.
	 */
	private List<Integer> extendedResultList;
	

	// ----------------------------------------------------------- Constructors

	/**
	 * <p>Base constructor, see {@link LoginResponse} for a subclass.</p>
	 *
	 * @param globalStatus The global status of the request
	 * @param extendedResults The extended result list of the request
	 */
	public SylavexResponse(final String globalStatus, final List<Integer> extendedResults) {
		
		this.globalStatus = globalStatus;
		this.extendedResultList = extendedResults;
	}
	

	// ----------------------------------------------------------- GETTERS
	
	/**
	 * <p>Gets the first extended result of the list</p>
	 *
	 * @return The extended result.
	 */
	public ExtendedResult getExtendedResultCode() {
	
		// Only the first code is considered. The result is null when the list is null or empty,
		// when the first element is null, or when its code has no constant.
		return extendedResultList != null && !extendedResultList.isEmpty() ? ExtendedResult.fromInt(extendedResultList.get(0)) : null;
	}

	/**
	 * Getter on extendedResultList field
	 *
	 * @return Field's value.
	 */
	public List<Integer> getExtendedResultList() {
		return extendedResultList;
	}

	/**
	 * Getter on globalStatus field
	 *
	 * @return Field's value.
	 */
	public GlobalStatus getGlobalStatus() {
		// Converted on every call, so a later setGlobalStatus is reflected right away.
		return GlobalStatus.fromString(globalStatus);
	}
	
	/**
	 * Indicate whether or not the response was a success.
	 * 
	 * @return True if the status of this response was a success
	 */
	public boolean isSuccessful() {
		// Enum identity comparison. Any other status, including null, counts as not successful.
		return getGlobalStatus() == GlobalStatus.SUCCESS;
	}

	// ----------------------------------------------------------- SETTERS
	
	/**
	 * <p>Sets the extendedResultList field value</p>
	 *
	 * @param extendedResultList the extendedResultList to set.
	 */
	public void setExtendedResultList(final List<Integer> extendedResultList) {
	
		this.extendedResultList = extendedResultList;
	}

	/**
	 * Setter on globalStatus field
	 *
	 * @param globalStatus field value to set.
	 */
	public void setGlobalStatus(String globalStatus) {
		this.globalStatus = globalStatus;
	}

	/**
	 * <p>Formats the content of the object into a short string.</p>
	 *
	 * @return A representation of the object as a string.
	 */
	@Override
	public String toString() {

		StringBuilder toStringRepresentation = new StringBuilder();
		if (this.globalStatus != null) {
			toStringRepresentation.append("globalStatus:");
			toStringRepresentation.append(this.globalStatus);
			toStringRepresentation.append('\n');
		}

		// Each code is followed by '|'. For example, [2, 11] gives "extendedResultList:2|11|".
		if (this.extendedResultList != null && !this.extendedResultList.isEmpty()) {
			toStringRepresentation.append("extendedResultList:");
			for (Integer extendedResult : this.extendedResultList) {
				toStringRepresentation.append(extendedResult.intValue());
				toStringRepresentation.append('|');
			}
			toStringRepresentation.append('\n');
		}


		return toStringRepresentation.toString();
	}
}
