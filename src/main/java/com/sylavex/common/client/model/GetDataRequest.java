/*
 * Holds the credentials, server list and view choice for one data query. The constructor stores
 * each argument as given, and with no setters the getters return those same values for the life of
 * the object.
 */
package com.sylavex.common.client.model;

/**
 * Asks the server for a view: one object when objectIdentifier is set (a transaction
 * "merchantTrsId_localTime" or a reconciliation "sessionNumber-applicationId"), else a list
 * selected by the filter.
 */
public class GetDataRequest implements SylavexRequest {

    private String username;

    private String permanentToken;

    /**
     * The array itself is stored and returned, so a caller that changes its elements later changes
     * this request too.
     */
    private String[] nepWebUrlList;

    private LoadBalancingAlgorithm loadBalancingAlgorithm;

    private ViewName viewName;

    private String objectIdentifier;

    private RequestFilter requestFilter;

    /**
     * No argument is checked, so a null passes through unchanged and shows up only when the
     * matching getter's value is used.
     */
    public GetDataRequest(final String username, final String permanentToken, final String[] nepWebUrlList,
            final LoadBalancingAlgorithm loadBalancingAlgorithm, final ViewName viewName, final String objectIdentifier,
            final RequestFilter requestFilter) {
        this.username = username;
        this.permanentToken = permanentToken;
        this.nepWebUrlList = nepWebUrlList;
        this.loadBalancingAlgorithm = loadBalancingAlgorithm;
        this.viewName = viewName;
        this.objectIdentifier = objectIdentifier;
        this.requestFilter = requestFilter;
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

    public ViewName getViewName() {
        return viewName;
    }

    public String getObjectIdentifier() {
        return objectIdentifier;
    }

    public RequestFilter getRequestFilter() {
        return requestFilter;
    }
}
