package com.sylavex.common.client.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Period window and paging for a query. No field is validated, so zero or negative counts pass
 * through unchanged.
 */
public class RequestFilter {
	/**
	 * Number of period. For example, 5 WEEK is 5 weeks.
	 */
	private int periodCount;
	
	/**
	 * Time period concerned.
	 */
	private TimePeriod timePeriod;
	
	/**
	 * If we want to use pagination, indicates which page we want.
	 */
	private int page;
	
	/**
	 * If we want to use pagination, indicates how many elements are retrieved per page.
	 */
	private int perPage;

	// ----------------------------------------------------------- Constructors

	/**
	 * <p>Main constructor</p>
	 *
	 * @param periodCount number of period
	 * @param timePeriod period of time
	 * @param page the page to extract
	 * @param perPage the number of elements per page
	 */
	public RequestFilter(final int periodCount, final TimePeriod timePeriod, final int page, final int perPage) {
		
		this.periodCount = periodCount;
		this.timePeriod = timePeriod;
		this.page = page;
		this.perPage = perPage;
	}

	/**
	 * <p>Builds a filter covering the days from the given date until now.</p>
	 *
	 * @param date start date, beginning with "yyyy-MM-dd"
	 * @param page the page to extract
	 * @param perPage the number of elements per page
	 */
	public RequestFilter(final String date, final int page, final int perPage) {

		this.page = page;
		this.perPage = perPage;

		Date presentDate = new Date();
		Date beginDate = presentDate;

		// Everything from the first space onward is dropped, so a trailing time part is ignored. A
		// null date throws NullPointerException here.
		int spaceIndex = date.indexOf(" ");
		String dateTab = spaceIndex >= 0 ? date.substring(0, spaceIndex) : date;
		// The pattern is lenient by default and uses the default time zone. The begin point is
		// midnight local time of the parsed day.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			beginDate = sdf.parse(dateTab);
		} catch (ParseException e) {
			// A date that cannot be parsed is rejected.
			throw new IllegalArgumentException("Invalid date, expected yyyy-MM-dd: " + date, e);
		}

		long timeDiff = presentDate.getTime() - beginDate.getTime();

		// Integer division counts whole 86,400,000 ms spans. For example, 2.5 days (216,000,000
		// ms) gives 2.
		int dayCount = (int) (timeDiff / (24 * 60 * 60 * 1000));

		// A future date gives a negative count and today's date gives 0. Both are raised to 1, so
		// periodCount is always at least 1.
		if (dayCount <= 0) {
			dayCount = 1;
		}
		periodCount = dayCount;
		timePeriod = TimePeriod.DAY;
	}
	

	
	// ----------------------------------------------------------- GETTERS
	
	/**
	 * Getter on page field
	 *
	 * @return Field's value.
	 */
	public int getPage() {
		return page;
	}

	/**
	 * Getter on perPage field
	 *
	 * @return Field's value.
	 */
	public int getPerPage() {
		return perPage;
	}

	/**
	 * Getter on periodCount field
	 *
	 * @return Field's value.
	 */
	public int getPeriodCount() {
		return periodCount;
	}

	/**
	 * Getter on timePeriod field
	 *
	 * @return Field's value.
	 */
	public TimePeriod getTimePeriod() {
		return timePeriod;
	}
	
	// ----------------------------------------------------------- SETTERS
	

	/**
	 * Setter on page field
	 *
	 * @param page field value to set.
	 */
	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * Setter on perPage field
	 *
	 * @param perPage field value to set.
	 */
	public void setPerPage(int perPage) {
		this.perPage = perPage;
	}

	/**
	 * Setter on periodCount field
	 *
	 * @param periodCount field value to set.
	 */
	public void setPeriodCount(int periodCount) {
		this.periodCount = periodCount;
	}

	/**
	 * Setter on timePeriod field
	 *
	 * @param timePeriod field value to set.
	 */
	public void setTimePeriod(TimePeriod timePeriod) {
		this.timePeriod = timePeriod;
	}

}
