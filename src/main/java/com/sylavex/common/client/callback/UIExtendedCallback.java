/*
 * Adds one completion method for each extra request kind to the UICallback methods; the four data
 * views each get a GetDataResponse.
 */
package com.sylavex.common.client.callback;

import com.sylavex.common.client.model.GetDataResponse;
import com.sylavex.common.client.model.SylavexResponse;

/**
 * UICallback plus the answers to data and notification requests.
 */
public interface UIExtendedCallback extends UICallback {

    void getTransactionEnded(GetDataResponse getDataResponse);

    void getTransactionListEnded(GetDataResponse getDataResponse);

    void getReconciliationEnded(GetDataResponse getDataResponse);

    void getReconciliationListEnded(GetDataResponse getDataResponse);

    /**
     * Gets the base SylavexResponse because a notification sends back only status and results, not
     * lists.
     */
    void sendNotificationEnded(SylavexResponse sylavexResponse);
}
