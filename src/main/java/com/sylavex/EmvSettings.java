package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.xpde.HeaderParameterFile;

/**
 * Parameter tables received at login and cached in the preferences: the header and the content of
 * each table, for one terminal.
 */
public class EmvSettings {
    public String terminalId;
    public HeaderParameterFile fileOne;
    public String contentOne;
    public HeaderParameterFile fileTwo;
    public String contentTwo;
    public HeaderParameterFile fileThree;
    public String contentThree;
    public HeaderParameterFile fileFour;
    public String contentFour;
    public HeaderParameterFile currencyFile;
    public String currencyText;
}
