package com.sylavex.common.client.model;

/**
 * Mutable holder for login parameters. Each constructor fills one combination of fields, either a
 * merchant ID or username, password and token. It leaves the others null, so a consumer can tell
 * the login mode from which fields are non-null. silentMode and updateActivated are public fields
 * and can be set without their setters.
 */
public class LoginRequest implements SylavexRequest {

    /**
     * Boolean used to activate the Silent Mode.
     */
    public boolean silentMode;

    /**
     * POSMate printer number.
     */
    private int posNumber = 0;

    /**
     * Whether updates are performed at login.
     */
    public boolean updateActivated = true;


    /**
     * Load balancing algorithm.
     */
    private LoadBalancingAlgorithm loadBalancingAlgorithm;

    /**
     * ID of the merchant.
     */
    private String merchantId;

    /**
     * Url list of Webservices.
     */
    private String[] nepwebUrlList;

    /**
     * Supplier name in order to connect terminal and payment service.
     */
    private String supplierName;

    /**
     * Terminal IP.
     */
    private String terminalIp;

    /**
     * Sylavex Username.
     */
    private String username;

    /**
     * Sylavex User password.
     */
    private String password;

    /**
     * Sylavex session Token.
     */
    private String token;

    /**
     * Information about connected terminal.
     */
    private ConnectedTerminal connectedTerminal;


    // ----------------------------------------------------------- CONSTRUCTORS

    /**
     * <h1>This constructor is used when a user wants to connect to a terminal with a merchant ID</h1>
     *
     * @param merchantId      Sylavex merchant ID
     * @param posNumber       Printer number of POSMate
     * @param nepwebUrlPrefix First part of the Sylavex Server url
     * @param nepwebUrlSuffix Second part of the Sylavex Server url
     * @param supplierName    Supplier Name used in the user interface
     */
    public LoginRequest(final String merchantId,
                        final int posNumber,
                        final String nepwebUrlPrefix,
                        final String nepwebUrlSuffix,
                        final String supplierName) {
        // Prefix and suffix are joined with plain concatenation and no separator is added. For
        // example, "p" + "/s" gives the single URL "p/s". A null part becomes the text "null"
        // inside the URL.
        setMerchantId(merchantId);
        setPosNumber(posNumber);
        setNepwebUrlList(new String[]{nepwebUrlPrefix + nepwebUrlSuffix});
        // Both prefix/suffix constructors default to FIRST_ALIVE over a one-element list. The
        // array constructors store whatever algorithm they are given, including null.
        setLoadBalancingAlgorithm(LoadBalancingAlgorithm.FIRST_ALIVE);
        setSupplierName(supplierName);
    }

    /**
     * <h1>This constructor is used when a user wants to connect to a terminal with its credentials</h1>
     *
     * @param username        Username linked to the account
     * @param password        Password linked to the account
     * @param token           Token provided by Sylavex in the user interface
     * @param nepwebUrlPrefix First part of the Sylavex Server url
     * @param nepwebUrlSuffix Second part of the Sylavex Server url
     * @param supplierName    Supplier Name used in the user interface
     */
    public LoginRequest(final String username,
                        final String password,
                        final String token,
                        final String nepwebUrlPrefix,
                        final String nepwebUrlSuffix,
                        final String supplierName) {
        // Credential login. merchantId stays null and posNumber stays at its default of 0.
        setUsername(username);
        setPassword(password);
        setToken(token);
        setNepwebUrlList(new String[]{nepwebUrlPrefix + nepwebUrlSuffix});
        setLoadBalancingAlgorithm(LoadBalancingAlgorithm.FIRST_ALIVE);
        setSupplierName(supplierName);
    }

    /**
     * <h2>This constructor is used when a user wants to connect to a terminal with its account credentials.</h2>
     *
     * @param username               Username linked to the account
     * @param password               Password linked to the account
     * @param token                  Token provided by Sylavex in the user interface
     * @param nepwebUrlList          Sylavex Server used to connect
     * @param aLoadBalancingAlgorithm Balancing algorithm
     * @param aConnectedTerminal      Already connected terminal
     * @param supplierName           Supplier Name used in the user interface
     */
    public LoginRequest(final String username,
                        final String password,
                        final String token,
                        final String[] nepwebUrlList,
                        final LoadBalancingAlgorithm aLoadBalancingAlgorithm,
                        final ConnectedTerminal aConnectedTerminal,
                        final String supplierName) {
        setUsername(username);
        setPassword(password);
        setToken(token);
        // The caller's array is kept by reference, not copied. Later changes to that array change
        // this request's URL list.
        setNepwebUrlList(nepwebUrlList);
        setLoadBalancingAlgorithm(aLoadBalancingAlgorithm);
        // This is the only constructor that sets connectedTerminal, and here terminalIp stays
        // null.
        setConnectedTerminal(aConnectedTerminal);
        setSupplierName(supplierName);
    }

    /**
     * <h1>This constructor is used when a user wants to connect to a terminal with its account credentials.</h1>
     *
     * @param username Username linked to the account
     * @param password Password linked to the account
     * @param token    Token provided by Sylavex in the user interface
     * @param ips      List of Sylavex Server used to connect
     * @param terminalIp      The payment terminal IP address
     * @param algorithm Load balancing algorithm to use
     * @param supplierName Supplier Name used in the user interface
     */
    public LoginRequest(final String username,
                        final String password,
                        final String token,
                        final String[] ips,
                        final LoadBalancingAlgorithm algorithm,
                        final String terminalIp,
                        final String supplierName) {
        setUsername(username);
        setPassword(password);
        setToken(token);
        setNepwebUrlList(ips);
        setLoadBalancingAlgorithm(algorithm);
        // Same as the previous constructor but identifies the terminal by IP address. Here
        // connectedTerminal stays null.
        setTerminalIp(terminalIp);
        setSupplierName(supplierName);
    }

    /**
     * <h1>This constructor is used when a user wants to connect to a terminal with a merchant ID.</h1>
     *
     * @param aMerchantId             Sylavex merchant ID
     * @param ips                     Sylavex Server used to connect
     * @param algorithm               Load balancing algorithm to use
     * @param terminalIpAddressToConnect      Where should the device should connect to.
     */
    public LoginRequest(final String aMerchantId,
                        final String[] ips,
                        final LoadBalancingAlgorithm algorithm,
                        final String terminalIpAddressToConnect) {
        // This constructor sets no supplierName and no username, password or token. posNumber
        // stays 0.
        setMerchantId(aMerchantId);
        setNepwebUrlList(ips);
        setLoadBalancingAlgorithm(algorithm);
        setTerminalIp(terminalIpAddressToConnect);
    }

    // -------------------------------------------------------------- GETTERS

    /**
     * <p>Gets the connectedTerminal field value</p>
     *
     * @return The connected terminal.
     */
    public ConnectedTerminal getConnectedTerminal() {
        return this.connectedTerminal;
    }

    /**
     * <p>Gets the loadBalancingAlgorithm field value</p>
     *
     * @return The load balancing algorithm.
     */
    public LoadBalancingAlgorithm getLoadBalancingAlgorithm() {
        return this.loadBalancingAlgorithm;
    }

    /**
     * <p>Gets the merchantId field value</p>
     *
     * @return The merchant id.
     */
    public String getMerchantId() {
        return this.merchantId;
    }

    /**
     * <p>Gets the nepwebUrlList field value</p>
     *
     * @return The nepweb url list.
     */
    public String[] getNepwebUrlList() {
        return this.nepwebUrlList;
    }

    /**
     * <p>Gets the password field value</p>
     *
     * @return The password used to log in.
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * <p>Gets the posNumber field value</p>
     *
     * @return The number assigned to the printer.
     */
    public int getPosNumber() {
        return this.posNumber;
    }

    /**
     * Getter on supplierName field
     *
     * @return Field's value.
     */
    public String getSupplierName() {
        return this.supplierName;
    }

    /**
     * <p>Gets the terminalIp field value</p>
     *
     * @return The terminal ip.
     */
    public String getTerminalIp() {
        return this.terminalIp;
    }

    /**
     * <p>Gets the token field value</p>
     *
     * @return The token used to log in.
     */
    public String getToken() {
        return this.token;
    }

    /**
     * <p>Gets the username field value</p>
     *
     * @return The username used to log in.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * <p>Gets the silentMode field value</p>
     *
     * @return The silent mode value.
     */
    public final boolean isSilentMode() {
        // Defaults to false. Because the field is public, callers may also write it directly.
        return silentMode;
    }

    /**
     * <p>Gets the updateActivated field value</p>
     *
     * @return The update activated value.
     */
    public final boolean isUpdateActivated() {
        // Defaults to true unless cleared through the setter or the public field.
        return updateActivated;
    }

    // -------------------------------------------------------------- SETTERS

    /**
     * <p>Sets the connectedTerminal field value</p>
     *
     * @param connectedTerminal The connected terminal to set.
     */
    public void setConnectedTerminal(final ConnectedTerminal connectedTerminal) {
        this.connectedTerminal = connectedTerminal;
    }

    /**
     * <p>Sets the loadBalancingAlgorithm field value</p>
     *
     * @param loadBalancingAlgorithm The load balancing algorithm to set.
     */
    public void setLoadBalancingAlgorithm(final LoadBalancingAlgorithm loadBalancingAlgorithm) {
        this.loadBalancingAlgorithm = loadBalancingAlgorithm;
    }

    /**
     * <p>Sets the merchantId field value</p>
     *
     * @param merchantId The merchant id to set.
     */
    public void setMerchantId(final String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * <p>Sets the nepwebUrlList field value</p>
     *
     * @param nepwebUrlList The nepweb url list to set.
     */
    public void setNepwebUrlList(final String[] nepwebUrlList) {
        this.nepwebUrlList = nepwebUrlList;
    }

    /**
     * <p>Sets the password field value</p>
     *
     * @param password The password to set.
     */
    public void setPassword(final String password) {
        this.password = password;
    }

    /**
     * <p>Sets the posNumber field value</p>
     *
     * @param posNumber The posNumber to set.
     */
    public void setPosNumber(final int posNumber) {
        this.posNumber = posNumber;
    }

    /**
     * <p>Sets the silentMode field value</p>
     *
     * @param silentMode The silent mode to set.
     */
    public void setSilentMode(final boolean silentMode) {
        this.silentMode = silentMode;
    }

    /**
     * <p>Sets the supplierName field value</p>
     *
     * @param supplierName The supplier name to set.
     */
    public void setSupplierName(final String supplierName) {
        this.supplierName = supplierName;
    }

    /**
     * <p>Sets the terminalIp field value</p>
     *
     * @param terminalIp The terminal IP to set.
     */
    public void setTerminalIp(final String terminalIp) {
        this.terminalIp = terminalIp;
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
     * <p>Sets the updateActivated field value</p>
     *
     * @param updateActivated The update activated value to set.
     */
    public void setUpdateActivated(final boolean updateActivated) {
        this.updateActivated = updateActivated;
    }

    /**
     * <p>Sets the username field value</p>
     *
     * @param username The username to set.
     */
    public void setUsername(final String username) {
        this.username = username;
    }


    /**
     * <p>Formats the content of the object into a short string.</p>
     *
     * @return A representation of the object as a string.
     */
    @Override
    public String toString() {

        // Only non-null fields are listed, one "name:value" per line after the header line.
        StringBuilder toStringRepresentation = new StringBuilder();
        toStringRepresentation.append("LoginRequest:");
        toStringRepresentation.append('\n');

        if (this.username != null) {
            toStringRepresentation.append("username:");
            toStringRepresentation.append(this.username);
            toStringRepresentation.append('\n');
        }

        if (this.password != null) {
            // Only the presence of a password is shown; its value is never written out. The token,
            // by contrast, is printed in full.
            toStringRepresentation.append("password:XXXXX");
            toStringRepresentation.append('\n');
        }

        if (this.token != null) {
            toStringRepresentation.append("token:");
            toStringRepresentation.append(this.token);
            toStringRepresentation.append('\n');
        }

        if (this.merchantId != null) {
            toStringRepresentation.append("merchantId:");
            toStringRepresentation.append(this.merchantId);
            toStringRepresentation.append('\n');
        }

        if (this.supplierName != null) {
            toStringRepresentation.append("supplierName:");
            toStringRepresentation.append(this.supplierName);
            toStringRepresentation.append('\n');
        }

        if (this.terminalIp != null) {
            toStringRepresentation.append("terminalIp:");
            toStringRepresentation.append(this.terminalIp);
            toStringRepresentation.append('\n');
        }

        if (this.loadBalancingAlgorithm != null) {
            toStringRepresentation.append("loadBalancingAlgorithm:");
            toStringRepresentation.append(this.loadBalancingAlgorithm);
            toStringRepresentation.append('\n');
        }

        if (this.connectedTerminal != null) {
            toStringRepresentation.append("connectedTerminal:");
            toStringRepresentation.append(this.connectedTerminal);
            toStringRepresentation.append('\n');
        }

        // An empty array adds no lines. Otherwise each URL gets its own "nepwebUrl:" line, in
        // array order.
        if (this.nepwebUrlList != null) {
            for (String nepwebUrl : this.nepwebUrlList) {
                toStringRepresentation.append("nepwebUrl:");
                toStringRepresentation.append(nepwebUrl);
                toStringRepresentation.append('\n');
            }
        }

        // The silentMode line is written only when terminalIp is non-null.
        if (this.terminalIp != null) {
            toStringRepresentation.append("silentMode:");
            toStringRepresentation.append(this.silentMode);
            toStringRepresentation.append('\n');
        }

        return toStringRepresentation.toString();
    }

}
