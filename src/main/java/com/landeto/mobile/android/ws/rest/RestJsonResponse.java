package com.landeto.mobile.android.ws.rest;

import java.util.Calendar;
import java.util.Date;

/**
 * Base for parsed response bodies. Each subclass decides what counts as success.
 */
public abstract class RestJsonResponse {

   //this is the UTC time of when the response was received on the device
   private final Date responseTimestamp = Calendar.getInstance().getTime();
   
   /**
    * Stays false until RestJsonRequestor parses a non-null body and sets it.
    */
   private boolean responseParsed;
   
   /**
    * Gson uses this no-arg constructor, so the timestamp records when parsing ran.
    */
   public RestJsonResponse(){}
   
   public abstract boolean isSuccessful();

   public Date getResponseTimestamp() {
      return responseTimestamp;
   }
   
   public void setResponseParsed(boolean b){
      responseParsed = b;
   }
   
   public boolean isResponseParsed(){
      return responseParsed;
   }
}
