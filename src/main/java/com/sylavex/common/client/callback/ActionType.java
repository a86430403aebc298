/*
 * Enumerates the kinds of action a UI request can ask of the merchant, each declared with an
 * integer code.
 */
package com.sylavex.common.client.callback;

/**
 * Id de l'action demandée au commerçant
 * 
 */
public enum ActionType
{
    MESSAGE(0), KEYS_ENTRY(1), MENU(2), QUESTION(3), FULL_SCREEN(4);

    private int code;

    private ActionType(int pCode)
    {
    }

    private static ActionType fromName(String pName)
    {
        return ActionType.valueOf(ActionType.class, pName);
    }
}
