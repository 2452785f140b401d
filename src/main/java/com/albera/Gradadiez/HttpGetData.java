/*
 * Runs one POST request on an AsyncTask worker thread and reports the outcome to the caller as a
 * local broadcast. execute takes the URL first and the form body second. doInBackground sends them
 * through launchRequest, which records any non-200 status or exception in connectionError.
 * onPostExecute then runs on the main thread and sends an Intent whose action is the success or
 * failure string given to the constructor, with the body text in the response extra. Callers
 * register receivers for those actions before execute and read the extra in onReceive.
 */
package com.albera.Gradadiez;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StrictMode;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpGetData extends AsyncTask<String, Void, String> {

    /**
     * Context used to reach LocalBroadcastManager; when it is null, nothing is broadcast.
     */
    private Context onContext;
    private String methodFilter;
    private String failMethod;
    /**
     * Written by launchRequest on the worker thread and read in onPostExecute, where AsyncTask
     * makes the worker's writes visible; the two- and three-argument constructors start it at
     * false.
     */
    private Boolean connectionError;

    @Override
    protected String doInBackground(String... params) {
        Log.d("HTTP_request", ": do in background");
        // Lifts StrictMode thread-policy checks for the worker thread on API levels above
        // GINGERBREAD.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
        String postParameters = params[1];
        String urlString = params[0];
        String text="";

        try {
            text = launchRequest(urlString, postParameters);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // Returns the body text, or an empty string when the request failed before any line was
        // read.
        return text;
    }

    @Override
    protected void onPostExecute(String result) {
        Log.d("HTTP_request", ": on post execute");

        //si no se informó el contexto o el método de filtro vuelvo directamente
        if (onContext==null)
            return;
        // Without a success action nothing is sent, even for a failure.
        if (methodFilter==null)
            return;

        //lanzo el intent con el método filtro informado
        try {
            // If the request failed and no failure action was given, intent stays null and the
            // caller hears nothing; the two-argument constructor leads to that case.
            Intent intent = null;

            //si es Ok lanzo el intent filtro
            if (!connectionError.booleanValue())
                intent = new Intent(methodFilter);
            //en caso contrario lanzo el intent informado de error
            else {
                //si es informó el método de error
                if (failMethod!=null) {
                    intent = new Intent(failMethod);
                }
            }

            if (intent!=null) {
                // The body is attached on both paths; after a failure it is usually empty.
                intent.putExtra("response", result);
                Log.d("HTTP_request", ": lauch intent");
                LocalBroadcastManager.getInstance(onContext).sendBroadcast(intent);
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the body as UTF-8 and reads the reply only on HTTP 200, joining its lines with no
     * separator; for example, the lines [true, and "ok"] become [true,"ok"].
     */
    private String launchRequest(String urlString, String postParameters) throws IOException {
        String text = "";
        Log.d("HTTP_request", ": lauch request");
        try {
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            // Each timeout is 15 seconds; when one runs out, an exception is thrown and handled in
            // the catch below.
            conn.setReadTimeout(15000); //milisegundos
            conn.setConnectTimeout(15000); //milisegundos
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //establezco los parámetros que se enviarán por POST
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(postParameters);
            writer.flush();
            writer.close();
            os.close();

            // Any status other than 200, such as 404 or 500, sets the error flag and leaves text
            // empty.
            int responseCode = conn.getResponseCode(); //El response debe ser 200 OK
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;

                while ((line=br.readLine()) != null) {
                    text+=line;
                }
                br.close();
            }
            else {
                connectionError = true;
            }
            conn.disconnect();
        }
        catch (Exception ex) {
            // An exception after some lines were read returns that partial text together with the
            // error flag.
            connectionError = true;
        }

        return text;
    }

    /**
     * With the no-argument constructor the context and actions stay null, so onPostExecute returns
     * at once and connectionError is never read.
     */
    public HttpGetData() {
        onContext = null;
        methodFilter = null;
        failMethod = null;
    }

    /**
     * With the two-argument constructor, failures produce no broadcast because no failure action
     * is stored.
     */
    public HttpGetData(Context context, String methodCallBack) {
        this.connectionError = false;
        if (context!=null) {
            onContext = context;
        }
        else
            onContext = null;

        if (methodCallBack!=null) {
            methodFilter = methodCallBack;
        }
        else
            methodFilter = null;
    }

    public HttpGetData(Context context, String methodCallBack, String fail_methodCallBack) {
        this.connectionError = false;
        if (context!=null) {
            onContext = context;
        }
        else
            onContext = null;

        if (methodCallBack!=null) {
            methodFilter = methodCallBack;
        }
        else
            methodFilter = null;

        if (fail_methodCallBack!=null) {
            failMethod = fail_methodCallBack;
        }
        else
            failMethod = null;
    }

}
