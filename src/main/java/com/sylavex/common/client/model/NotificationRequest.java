/*
 * Carries everything needed to send one ticket: the caller's credentials, the server URLs and how
 * to choose among them, plus the recipient, content and channel. All values are fixed by the
 * constructor and read through getters, with no setters.
 */
package com.sylavex.common.client.model;

/**
 * Sends a ticket to a contact. The content reads "transaction;<id>" ("transaction;0" for the last
 * transaction) or "reconciliation;<id>".
 */
public class NotificationRequest implements SylavexRequest {

    private String username;

    private String permanentToken;

    /**
     * The caller's array is kept by reference rather than copied, so later changes to its elements
     * show through getNepWebUrlList.
     */
    private String[] nepWebUrlList;

    private LoadBalancingAlgorithm loadBalancingAlgorithm;

    private String notificationContact;

    private String notificationContent;

    private NotificationMode notificationMode;

    /**
     * Each argument is stored as given with no checks, so null or malformed content stays in the
     * request unchanged.
     */
    public NotificationRequest(final String username, final String permanentToken, final String[] nepWebUrlList,
            final LoadBalancingAlgorithm loadBalancingAlgorithm, final String notificationContact,
            final String notificationContent, final NotificationMode notificationMode) {
        this.username = username;
        this.permanentToken = permanentToken;
        this.nepWebUrlList = nepWebUrlList;
        this.loadBalancingAlgorithm = loadBalancingAlgorithm;
        this.notificationContact = notificationContact;
        this.notificationContent = notificationContent;
        this.notificationMode = notificationMode;
    }

    public String getUsername() {
        return username;
    }

    public String getPermanentToken() {
        return permanentToken;
    }

    public String[] getNepWebUrlList() {
        return nepWebUrlList;
    }

    public LoadBalancingAlgorithm getLoadBalancingAlgorithm() {
        return loadBalancingAlgorithm;
    }

    public String getNotificationContact() {
        return notificationContact;
    }

    public String getNotificationContent() {
        return notificationContent;
    }

    public NotificationMode getNotificationMode() {
        return notificationMode;
    }
}
