/*
 * Reports a failed server call, carrying either the server's JSON error object or a wrapped
 * exception, depending on which constructor built it.
 */
package com.nd.up91.exception;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器端（RESTFul）通信时的异常
 */
public class ServerException extends Exception{

    private static final long serialVersionUID = 382737488111L;
    
    private JSONObject errorObj;
    private Exception inner;

    public ServerException(String exceptionCode , Exception innerException){
        super(exceptionCode);
        this.inner = innerException;
    }

    public ServerException(String exceptionCode , JSONObject errorObj){
        super(exceptionCode);
        this.errorObj = errorObj;
    }

    public JSONObject getError() {
        return errorObj;
    }

    /**
     * Null when built from a JSON error object.
     */
    public Exception InnerException(){
        return this.inner;
    }
    
    @Override
    public String getMessage(){
        if(errorObj != null){
            try {
                // An object with no "error" string throws here and falls through to the message
                // below.
                return errorObj.getString("error");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Without an error text or an inner exception, the exception code is the message.
        return inner != null ? inner.getMessage() : super.getMessage();
    }
}
