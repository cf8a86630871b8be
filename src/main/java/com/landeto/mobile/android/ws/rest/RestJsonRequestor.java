/*
 * Runs one prepared HTTP request and turns its JSON body into a RestJsonResponse subtype with
 * Gson. All instances share one static DefaultHttpClient, so each object holds only its request,
 * parser and target class.
 */
package com.landeto.mobile.android.ws.rest;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class RestJsonRequestor<T extends RestJsonResponse> {

   private static DefaultHttpClient client = new DefaultHttpClient();
   private final Gson gson;
   private final Class<T> classOfT;
   
   private final HttpUriRequest httpRequest;
   
   public RestJsonRequestor(Gson gson, HttpUriRequest httpRequest, Class<T> classOfT){
      this.gson = gson;
      this.classOfT = classOfT;
      this.httpRequest = httpRequest;
   }
   
   /**
    * The body reader is closed in finally whether parsing succeeds or throws. An empty body makes
    * Gson return null, which becomes an IOException. Only a parsed object is marked with
    * setResponseParsed(true).
    */
   public T execute() throws IOException{
      
      HttpResponse response = client.execute(httpRequest);
      
      InputStreamReader in = new InputStreamReader(response.getEntity().getContent());
      try {
         T responseObject = gson.fromJson(in, classOfT);
         if (responseObject == null) {
            throw new IOException("Empty response body");
         }
         responseObject.setResponseParsed(true);
         
         return responseObject;
      } finally {
         in.close();
      }
   }

}
