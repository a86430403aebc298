package com.sylavex.common.client.model;

import java.util.List;
import java.util.Map;

/**
 * <h1>Object embedding the response that the terminal can send through login</h1>
 * Defines a data type that contains every response information from the terminal.
 */
public class LoginResponse extends SylavexResponse {

    /**
     * <p>Field containing the token sent by the backend in case of login success.</p>
     */
    private String token;

    /**
     * <p>Field containing the permanent token.</p>
     */
    private String permanentToken;

    /**
     * <p>Field containing the currencies for the terminal.</p>
     */
    private List<Currency> currencyList;

    /**
     * <p>Level of access.</p>
     */
    private int accessLevel;

    /**
     * <p>Property map.</p>
     */
    private Map<String, String> propertyMap;

    /**
     * <p>Merchant label.</p>
     */
    private String merchantLabel;

    /**
     * <p>Pending transactions count.</p>
     */
    private int localTransactionsCount;

    // ----------------------------------------------------------- CONSTRUCTORS

    /**
     * This constructor contains every simple field returned by Sylavex in a LoginResponse.
     *
     * @param globalStatus        Global status of the response
     * @param extendedResultList  is the list representing all extended result of the response
     * @param token               Token in case of login success
     * @param permanentToken      Permanent token
     * @param aCurrencyList        Currencies for the terminal
     * @param accessLevel         Level of access
     * @param aPropertyMap         Property map
     * @param aMerchantLabel       Merchant label
     */
    public LoginResponse(final String globalStatus,
                         final List<Integer> extendedResultList,
                         final String token,
                         final String permanentToken,
                         final List<Currency> aCurrencyList,
                         final int accessLevel,
                         final Map<String, String> aPropertyMap,
                         final String aMerchantLabel) {
        // This is the only constructor that sets permanentToken, accessLevel, propertyMap and
        // merchantLabel. merchantLabel has no setter, so this constructor is the only way to give
        // it a value. localTransactionsCount stays 0.
        super(globalStatus, extendedResultList);
        setToken(token);
        setPermanentToken(permanentToken);
        setCurrencyList(aCurrencyList);
        setAccessLevel(accessLevel);
        setPropertyMap(aPropertyMap);
        this.merchantLabel = aMerchantLabel;
    }

    /**
     * <h2>This constructor is used while there is no need for a second token</h2>
     *
     * @param aGlobalStatus       Global status of the response
     * @param extendedResultList  is the list representing all extended result of the response
     * @param aToken              Token in case of login success
     * @param aCurrencyList        Currencies for the terminal
     */
    public LoginResponse(final String aGlobalStatus,
                         final List<Integer> extendedResultList,
                         final String aToken,
                         final List<Currency> aCurrencyList) {
        // Leaves permanentToken, propertyMap and merchantLabel null, and accessLevel and
        // localTransactionsCount at 0.
        super(aGlobalStatus, extendedResultList);
        setToken(aToken);
        setCurrencyList(aCurrencyList);
    }

    /**
     * This constructor also carries the count of local transactions.
     *
     * @param aGlobalStatus       Global status of the response
     * @param extendedResultList  is the list representing all extended result of the response
     * @param aToken              Token in case of login success
     * @param aCurrencyList        Currencies for the terminal
     * @param aLocalTransactionCount   The number of pending transactions locally.
     */
    public LoginResponse(final String aGlobalStatus,
                         final List<Integer> extendedResultList,
                         final String aToken,
                         final List<Currency> aCurrencyList,
                         final int aLocalTransactionCount) {
        // Same as the previous constructor plus the local transaction count. The count is stored
        // as given, with no range check.
        super(aGlobalStatus, extendedResultList);

        setToken(aToken);
        setCurrencyList(aCurrencyList);
        // Set directly, since this field has no setter.
        this.localTransactionsCount = aLocalTransactionCount;
    }

    // ------------------------------------------------------------- GETTERS

    /**
     * <p>Gets the accessLevel field value</p>
     *
     * @return The access level.
     */
    public int getAccessLevel() {
        return this.accessLevel;
    }

    /**
     * Getter on currencyList field
     *
     * @return Field's value.
     */
    public List<Currency> getCurrencyList() {
        return this.currencyList;
    }

    /**
     * <p>Gets the localTransactionsCount field value</p>
     *
     * @return The local transactions count.
     */
    public int getLocalTransactionsCount() {
        return this.localTransactionsCount;
    }

    /**
     * <p>Gets the merchantLabel field value</p>
     *
     * @return The merchant label.
     */
    public String getMerchantLabel() {
        return this.merchantLabel;
    }

    /**
     * <p>Gets the permanentToken field value</p>
     *
     * @return The permanent token.
     */
    public String getPermanentToken() {
        return this.permanentToken;
    }

    /**
     * <p>Gets the propertyMap field value</p>
     *
     * @return The property map.
     */
    public Map<String, String> getPropertyMap() {
        return this.propertyMap;
    }

    /**
     * <p>Gets the token field value</p>
     *
     * @return The token field value.
     */
    public String getToken() {
        return this.token;
    }

    // ------------------------------------------------------------- SETTERS

    /**
     * <p>Sets the accessLevel field value</p>
     *
     * @param accessLevel The access level to set.
     */
    public void setAccessLevel(int accessLevel) {
        this.accessLevel = accessLevel;
    }

    /**
     * Setter on currencyList field
     *
     * @param currencyList value to set.
     */
    public void setCurrencyList(List<Currency> currencyList) {
        // The list is stored by reference, not copied.
        this.currencyList = currencyList;
    }

    /**
     * <p>Sets the permanentToken field value</p>
     *
     * @param permanentToken The permanent token to set.
     */
    public void setPermanentToken(final String permanentToken) {
        this.permanentToken = permanentToken;
    }

    /**
     * <p>Sets the propertyMap field value</p>
     *
     * @param propertyMap The property map to set.
     */
    public void setPropertyMap(final Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    /**
     * <p>Sets the token field value</p>
     *
     * @param token The token to set.
     */
    public void setToken(final String token) {
        this.token = token;
    }


    /**
     * <p>Formats the content of the object into a short string.</p>
     *
     * @return A representation of the object as a string.
     */
    @Override
    public String toString() {

        StringBuilder toStringRepresentation = new StringBuilder();
        toStringRepresentation.append("LoginResponse:");
        toStringRepresentation.append('\n');
        // The parent's lines, globalStatus and extendedResultList, follow the header directly and
        // already end with their own newlines.
        toStringRepresentation.append(super.toString());

        // Only token, the local count and currencies are printed here. permanentToken,
        // accessLevel, propertyMap and merchantLabel never appear.
        if (this.token != null) {
            toStringRepresentation.append("token:");
            toStringRepresentation.append(this.token);
            toStringRepresentation.append('\n');
        }

        // The count defaults to 0, so this line appears for every response. Only a negative value
        // hides it.
        if (this.localTransactionsCount >= 0) {
            toStringRepresentation.append("localTransactionsCount:");
            toStringRepresentation.append(this.localTransactionsCount);
            toStringRepresentation.append('\n');
        }

        // Each currency is written with its own toString and followed by '|'. For example, two
        // currencies A and B give "currencyList:A|B|" with a trailing separator.
        if (this.currencyList != null && !this.currencyList.isEmpty()) {
            toStringRepresentation.append("currencyList:");
            for (Currency currency : this.currencyList) {
                toStringRepresentation.append(currency);
                toStringRepresentation.append('|');
            }
            toStringRepresentation.append('\n');
        }

        return toStringRepresentation.toString();
    }

}
