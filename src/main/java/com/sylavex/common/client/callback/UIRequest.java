package com.sylavex.common.client.callback;

import com.sylavex.common.client.model.MessageCode;
import com.sylavex.common.client.model.SylavexRequest;

import java.util.Set;

/**
 * Requête d'affichage ou de saisie destinée à l'interface utilisateur
 * 
 */
public class UIRequest implements SylavexRequest
{
    /**
     * No constructor sets this, so it stays null until setProperties is called.
     */
    private Set<String> properties;

    // Code associé au message
    private MessageCode code = MessageCode.UNKNOWN;

    // Id de l'action demandée au commerçant
    private ActionType actionType;

    // texte du message
    private String message;

    // timeout en ms de l'action
    private long timeoutMs;

    /**
     * Only the two constructors taking a label list, and the setter, set this; otherwise it stays
     * false.
     */
    private boolean authenticationNeeded;

    private String[] labelList;

    /**
     * Only the eight-argument constructor sets the entry lengths. The other constructors leave
     * both at 0, and nothing checks that min is not above max.
     */
    private int minLength;

    private int maxLength;

    /**
     * Delegates with code UNKNOWN, which in turn gives a timeout of 0.
     */
    public UIRequest(ActionType pActionType, String pMessage)
    {
        this(pActionType, pMessage, MessageCode.UNKNOWN);
    }

    /**
     * A null code is ignored, so code is never null and keeps its default UNKNOWN.
     */
    public UIRequest(ActionType pActionType, String pMessage, long pTimeoutMs, MessageCode pCode)
    {
        super();

        actionType = pActionType;
        message = pMessage;
        timeoutMs = pTimeoutMs;
        if (pCode != null)
            code = pCode;
    }

    public UIRequest(ActionType pActionType, String pMessage, long pTimeoutMs, boolean pAuthenticationNeeded,
            String[] pLabelList, int pMinLength, int pMaxLength, MessageCode pCode)
    {
        super();

        actionType = pActionType;
        message = pMessage;
        timeoutMs = pTimeoutMs;
        authenticationNeeded = pAuthenticationNeeded;
        labelList = pLabelList;
        minLength = pMinLength;
        maxLength = pMaxLength;
        if (pCode != null)
            code = pCode;
    }

    /**
     * Leaves minLength and maxLength at 0.
     */
    public UIRequest(ActionType pActionType, String pMessage, long pTimeoutMs, boolean pAuthenticationNeeded,
            String[] pLabelList, MessageCode pCode)
    {
        actionType = pActionType;
        message = pMessage;
        timeoutMs = pTimeoutMs;
        authenticationNeeded = pAuthenticationNeeded;
        labelList = pLabelList;
        if (pCode != null)
            code = pCode;
    }

    /**
     * Shorthand with a timeout of 0.
     */
    public UIRequest(ActionType pActionType, String pMessage, MessageCode pCode)
    {
        this(pActionType, pMessage, 0, pCode);
    }

    /**
     * @return the actionType
     */
    public ActionType getActionType()
    {
        return actionType;
    }

    /**
     * @return the code
     */
    public MessageCode getCode()
    {
        return code;
    }

    /**
     * @return the labelList
     */
    public String[] getLabelList()
    {
        // Returns the stored array itself, so changes made by the caller show in this request.
        return labelList;
    }

    /**
     * @return the maxLength
     */
    public int getMaxLength()
    {
        return maxLength;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * @return the minLength
     */
    public int getMinLength()
    {
        return minLength;
    }

    /**
     * Propriétés liées à ce request
     * 
     * @return Propriétés liées à ce request
     */
    public Set<String> getProperties()
    {
        return properties;
    }

    /**
     * @return the timeoutMs
     */
    public long getTimeoutMs()
    {
        return timeoutMs;
    }

    /**
     * @return the authenticationNeeded
     */
    public boolean isAuthenticationNeeded()
    {
        return authenticationNeeded;
    }

    /**
     * @param pActionType the actionType to set
     */
    public void setActionType(ActionType pActionType)
    {
        actionType = pActionType;
    }

    /**
     * @param pAuthenticationNeeded the authenticationNeeded to set
     */
    public void setAuthenticationNeeded(boolean pAuthenticationNeeded)
    {
        authenticationNeeded = pAuthenticationNeeded;
    }

    /**
     * @param pCode the code to set
     */
    public void setCode(MessageCode pCode)
    {
        // Null is ignored, so the code keeps its previous value instead of becoming null.
        if (pCode != null)
            code = pCode;
    }

    /**
     * @param pLabelList the labelList to set
     */
    public void setLabelList(String[] pLabelList)
    {
        labelList = pLabelList;
    }

    /**
     * @param pMessage the message to set
     */
    public void setMessage(String pMessage)
    {
        message = pMessage;
    }

    /**
     * Propriétés liées à ce request
     * 
     * @param pProperties Propriétés liées à ce request
     */
    public void setProperties(Set<String> pProperties)
    {
        properties = pProperties;
    }

    /**
     * @param pTimeoutMs the timeoutMs to set
     */
    public void setTimeoutMs(long pTimeoutMs)
    {
        timeoutMs = pTimeoutMs;
    }

    @Override
    public String toString()
    {
        // Only actionType and message are printed, each on its own line and skipped when null. For
        // example, a MENU request with no message gives "UIRequest:\nactionType:MENU\n".
        StringBuilder sb = new StringBuilder();
        sb.append("UIRequest:");
        sb.append('\n');

        if (actionType != null)
        {
            sb.append("actionType:");
            sb.append(actionType);
            sb.append('\n');
        }

        if (message != null)
        {
            sb.append("message:");
            sb.append(message);
            sb.append('\n');
        }

        return sb.toString();
    }
}
