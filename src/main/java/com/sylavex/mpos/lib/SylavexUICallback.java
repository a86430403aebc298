package com.sylavex.mpos.lib;

import com.sylavex.common.client.callback.UICallback;
import com.sylavex.common.client.callback.UIRequest;
import com.sylavex.common.client.model.LoginResponse;
import com.sylavex.common.client.model.SylavexResponse;
import com.sylavex.common.client.model.TerminalInformation;
import com.sylavex.common.client.model.TransactionResponse;

import org.appcelerator.kroll.KrollDict;
import org.appcelerator.kroll.KrollProxy;
import org.appcelerator.kroll.common.TiMessenger;

/**
 * Bridges the library's UICallback to the JS side. Results become events fired on the proxy, and
 * UI requests block the calling thread until JS answers through postUIRequestResult.
 */
public class SylavexUICallback implements UICallback {
    KrollProxy mProxy;
    
    public SylavexUICallback(KrollProxy proxy) {
        mProxy = proxy;
    }
    
    protected void postRequest(UIRequest uiRequest) {
        KrollDict request = Marshalling.uiRequestToJSON(uiRequest);
                
        mProxy.fireEvent("postUIRequest", request);
    }
    
    /**
     * This is the lock and wait target shared by postUIRequest and postUIRequestResult. The posted
     * flag, not the result, ends the wait, so a null result still unblocks the caller.
     */
    Object mResultCondition = new Object();
    String mUIRequestResult = null;
    boolean mUIRequestResultPosted = false;

    /**
     * Called from JS to post response of user interface
     * @param uiRequestResult serialized Json object of the user interation result
     * 
     */
    public void postUIRequestResult(String uiRequestResult) {
        synchronized (mResultCondition) {
            mUIRequestResult = uiRequestResult;
            mUIRequestResultPosted = true;
            mResultCondition.notifyAll();
        }

    }
    
    /**
     * Fires the given event on the runtime thread with a proxy wrapping the response and its json object
     * @param event name of event to fire
     * @param sylavexResponse object for which json is filled
     * @param json serialized object of JSON object of SylavexResponse
     */
    protected void fireSylavexResponse(final String event, SylavexResponse sylavexResponse, KrollDict json) {
        // pointer to final versions of objects for the inner runnable
        final SylavexResponse sylavexResponse2 = sylavexResponse;
        final KrollDict json2 = json;
        
        // properly marshal object before fire event on the runtime thread
        TiMessenger.postOnRuntime(
            new Runnable() { public void run() {
                // The proxy is built inside the runnable so the wrapping happens on the runtime
                // thread.
                SylavexResponseProxy response = new SylavexResponseProxy(sylavexResponse2, json2);

                KrollDict eventObj = new KrollDict();
                eventObj.put("response", response);

                mProxy.fireEvent(event, eventObj);
            }}
        );
    }
    
    @Override
    public void loginEnded(LoginResponse loginResponse) {
        KrollDict loginResponseJson = Marshalling.loginResponseToJSON(loginResponse);

        fireSylavexResponse("loginEnded", loginResponse, loginResponseJson);
    }  
        
    @Override
    public String postUIRequest(UIRequest uiRequest) {
        // Cleared before the request goes out so a result left from an earlier request is not
        // returned for this one.
        mUIRequestResult = null;
        mUIRequestResultPosted = false;
        
        postRequest(uiRequest);
        
        // block until the JS side posts the result
        synchronized (mResultCondition) {
            try {
                // The loop absorbs spurious wakeups. An interrupt ends the wait early, and the
                // method then returns whatever result is stored, which may be null.
                while(!mUIRequestResultPosted)
                    mResultCondition.wait();
            } catch (InterruptedException e) {
                // todo log this....
            }
        }

        return mUIRequestResult;
    }


    @Override
    public void transactionEnded(TransactionResponse transactionResponse) {
        KrollDict transactionResponseJson = Marshalling.transactionResponseToJSON(transactionResponse);

        fireSylavexResponse("transactionEnded", transactionResponse, transactionResponseJson);
    }
    
    /**
     * The count is ignored and no event is fired.
     */
    @Override
    public void fetchLocalTransactionListEnded(final int localTransactionsCount) {
        // Not supported.
    }
    
    @Override
    public void getTerminalInformationEnded(TerminalInformation terminalInformation) {
        KrollDict terminalInfoJson = Marshalling.terminalInformationToJSON(terminalInformation);

        // Unlike loginEnded and transactionEnded, this fires the plain dict on the calling thread,
        // with no response proxy.
        mProxy.fireEvent("getTerminalInformationEnded", terminalInfoJson);
    }
    


}
