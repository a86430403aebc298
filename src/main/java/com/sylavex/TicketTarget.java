/*
 * Lists the ticket print targets, each with a numeric code, and converts to them from a numeric
 * string or an enum name.
 */
package com.sylavex;

public enum TicketTarget {
    None(0), Customer(1), Merchant(2), CustomerAndMerchant(3), MerchantAndCustomer(4);

    private int code;

    private int getCode() {
        return this.code;
    }

    /**
     * null, non-numeric text such as "x", and codes outside 0 to 4 such as "7" all give
     * CustomerAndMerchant; only "0" gives None.
     */
    private static TicketTarget fromCode(String str) {
        TicketTarget ticketPrinting;
        if (str == null) {
            return CustomerAndMerchant;
        }
        try {
            switch (Integer.parseInt(str)) {
                case 0:
                    ticketPrinting = None;
                    break;
                case 1:
                    ticketPrinting = Customer;
                    break;
                case 2:
                    ticketPrinting = Merchant;
                    break;
                case 3:
                    ticketPrinting = CustomerAndMerchant;
                    break;
                case 4:
                    ticketPrinting = MerchantAndCustomer;
                    break;
                default:
                    return CustomerAndMerchant;
            }
            return ticketPrinting;
        } catch (Exception e) {
            return CustomerAndMerchant;
        }
    }

    private TicketTarget(int code) {

        this.code = code;
    }

    private static TicketTarget fromName(String pValue) {
        // Enum.valueOf matches case-sensitively and throws IllegalArgumentException for an unknown
        // name and NullPointerException for null.
        return (TicketTarget) Enum.valueOf(TicketTarget.class, pValue);
    }

    /**
     * Returns a new array on each call, so callers can change it without affecting the enum.
     */
    public static TicketTarget[] copyValues() {
        return (TicketTarget[]) values().clone();
    }
}
