/*
 * Represents one command-line command that is carried out as a single HTTP call to a server's
 * "cli" path, together with the options that fill its URL. Callers register options with addOption
 * before calling execute, because getURL looks up URL placeholders by option name and appends
 * query options in the order they were added. Each public execute overload turns its input into an
 * optional request body and then hands off to the private execute. That method builds the URL,
 * picks the HTTP verb, checks credentials, sets headers and builds a client. executeMethod then
 * prints the response and follows 302 redirects.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileLister;
import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;

import java.io.InputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ClientCommand {

    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    private final ClientConfiguration config;
    private final String name;
    private final String[] aliases;
    private final String summary;
    private final String description;
    private final String httpMethod;
    private final String contentType;
    private final String url;
    /**
     * Order matters: query parameters are appended in insertion order. For duplicate names,
     * getOptionByName returns the first one added.
     */
    private final List<ClientCommandOption> options = new ArrayList<ClientCommandOption>();
    private final JSONObject template;

    /**
     * Constructor
     */
    public ClientCommand(ClientConfiguration config, String name, String[] aliases, String summary,
            String description, String httpMethod, String contentType, String url,
            JSONObject template) {
        super();
        this.config = config;

        this.name = name;
        this.aliases = aliases;
        this.summary = summary;
        this.description = description;
        this.httpMethod = httpMethod;
        this.contentType = contentType;
        this.url = url;
        this.template = template;
    }

    public ClientConfiguration getConfig() {
        return this.config;
    }

    public String getName() {
        return this.name;
    }

    public String[] getAliases() {
        return this.aliases;
    }

    public String getSummary() {
        return this.summary;
    }

    public String getDescription() {
        return this.description;
    }

    public String getHttpMethod() {
        return this.httpMethod;
    }

    public String getContentType() {
        return this.contentType;
    }

    public String getURL() {
        return this.url;
    }

    public JSONObject getTemplate() {
        return this.template;
    }

    public void addOption(ClientCommandOption option) {
        this.options.add(option);
    }

    /**
     * Linear scan that returns the first option whose name matches, or null when none does. The
     * argument must not be null, because equals is called on it.
     */
    public ClientCommandOption getOptionByName(String name) {
        for (ClientCommandOption option : this.options) {
            if (name.equals(option.getName())) {
                return option;
            }
        }
        return null;
    }

    /**
     * Returns a new array each call, so changing the array does not change the registered options.
     */
    public ClientCommandOption[] getOptions() {
        return this.options.toArray(new ClientCommandOption[this.options.size()]);
    }


    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            FileLister lister) throws Exception {
        // A null lister means the request carries no body. Otherwise the listed files are sent as
        // a zip entity.
        HttpEntity entity = null;
        if (lister != null) {
            entity = new ZipRequestEntity(lister);
        }
        return execute(parsedCommandLine, out, err, entity);
    }

    public int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            InputStream input) throws Exception {
        HttpEntity entity = null;
        if (input != null) {
            // Length -1 marks the size as unknown. BufferedHttpEntity reads the stream into
            // memory, so the body can be sent again if a 302 redirect reissues the request.
            entity = new BufferedHttpEntity(new InputStreamEntity(input, -1));
        }
        return execute(parsedCommandLine, out, err, entity);
    }

    private int execute(ParsedCommandLine parsedCommandLine, PrintStream out, PrintStream err,
            HttpEntity requestEntity) throws Exception {
        String baseURL = parsedCommandLine.getOptionValue(getConfig().getWebUrlOption());

        baseURL += baseURL.endsWith("/") ? "cli" : "/cli";
        String url = getURL(baseURL, parsedCommandLine);

        HttpRequestBase method = null;
        int responseCode = -1;
        // The verb is compared without regard to case. Only POST and PUT attach the request
        // entity. GET and DELETE ignore it. Any other verb throws before a client is built.
        if ("POST".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpPost(url);
            if (requestEntity != null) {
                ((HttpPost) method).setEntity(requestEntity);
            }
        }
        else if ("GET".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpGet(url);
        }
        else if ("PUT".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpPut(url);
            if (requestEntity != null) {
                ((HttpPut) method).setEntity(requestEntity);
            }
        }
        else if ("DELETE".equalsIgnoreCase(getHttpMethod())) {
            method = new HttpDelete(url);
        }
        else {
            throw new RuntimeException("Unexpected method type: " + getHttpMethod());
        }

        String authToken = parsedCommandLine.getOptionValue(getConfig().getAuthTokenOption());
        String username = parsedCommandLine.getOptionValue(getConfig().getUsernameOption());
        String password = parsedCommandLine.getOptionValue(getConfig().getPasswordOption());
        // Valid credentials are either a token, or both a username and a password.
        if (authToken == null && (username == null || password == null)) {
            throw new Exception("Invalid security options: Either " + getConfig().getAuthTokenOption().getName()
                    + " or " + getConfig().getUsernameOption().getName() + " and "
                    + getConfig().getPasswordOption().getName()
                    + " must be defined.");
        }

        // The token header is sent only when the username/password pair is incomplete. If both
        // username and password are given, the token is not added even when present.
        if ((username == null || password == null) && authToken != null) {
            method.setHeader("Authorization-Token", authToken);
        }

        if (!StringUtil.isEmpty(getContentType())) {
            method.setHeader("Content-type", getContentType());
        }

        HttpClientBuilder builder = HttpClientBuilderFactory.newBuilder(parsedCommandLine, getConfig());

        CloseableHttpClient client = builder.buildClient();
        try {
            responseCode = executeMethod(client, method, out, err);
        }
        finally {
            // Runs in finally, so the connection is released even when sending or printing throws.
            method.releaseConnection();
        }

        return responseCode;
    }

    /**
     * Build the URL for the method.
     */
    protected String getURL(String baseURL, ParsedCommandLine parsedCommandLine) throws Exception {
        StringBuilder urlBuilder = new StringBuilder();

        // setup base URL with template properties
        // base URL
        if (baseURL.endsWith("/") && getURL().startsWith("/")) {
            urlBuilder.append(baseURL.substring(0, baseURL.length() - 1));
        } else {
            urlBuilder.append(baseURL);
        }

        // replace all template braces with properties
        boolean isProperty = false;
        // Splitting on braces yields alternating literal and placeholder parts, starting with a
        // literal. For example, "/apps/{app}/env/{env:Env}" gives "/apps/", "app", "/env/",
        // "env:Env". A template that begins with "{" yields a leading empty literal, so the toggle
        // still lines up.
        for (String part : this.getURL().split("[{}]")) {
            if (isProperty) {
                // remove custom label text inside property braces
                int colonIndex = part.indexOf(':');
                // Text after the first colon is a display label and is stripped. A colon at index
                // 0 is kept, so that name stays as written.
                if (colonIndex > 0) {
                    part = part.substring(0, colonIndex);
                }
                ClientCommandOption option = getOptionByName(part);
                if (option == null) {
                    throw new Exception("Configuration for command '" + getName() + "' has a " +
                            "improperly formatted URL '" + getURL() + "'. Property not found: " + part);
                }
                String value = parsedCommandLine.getOptionValue(option);
                // A missing value leaves the placeholder empty, so "/apps/{app}/x" becomes
                // "/apps//x".
                if (value != null) {
                    // URLEncoder applies form encoding: a space becomes "+" and "/" becomes "%2F".
                    urlBuilder.append(URLEncoder.encode(value, "UTF-8"));
                }
            }
            else {
                urlBuilder.append(part);
            }
            isProperty = !isProperty;
        }

        // add any query parameters
        boolean firstQueryParam = true;
        // Only QUERY options with a value are added. Example: options a=1 and b="x y" give
        // "?a=1&b=x+y". Options without a value are skipped and do not use up the "?".
        for (ClientCommandOption option : this.options) {
            if (ClientCommandOption.ParamType.QUERY.equals(option.getParamType())) {
                String value = parsedCommandLine.getOptionValue(option);
                if (value != null) {
                    value = URLEncoder.encode(value, "UTF-8");
                    String queryParam = option.getName() + "=" + value;

                    if (firstQueryParam) {
                        queryParam = "?" + queryParam;
                    }
                    else {
                        queryParam = "&" + queryParam;
                    }

                    urlBuilder.append(queryParam);
                    firstQueryParam = false;
                }
            }
        }

        return urlBuilder.toString();
    }

    private boolean isGoodResponseCode(int responseCode) {
        // Any 2xx status counts as success.
        return (responseCode >= 200 && responseCode < 300);
    }

    private int executeMethod(HttpClient client, HttpRequestBase method, PrintStream out,
            PrintStream err) throws Exception {

        HttpResponse response = client.execute(method);
        int responseCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();

        String responseString = null;
        if (entity != null) {
            // The whole body is read into memory as UTF-8 text before the status is examined.
            responseString = IO.readText(entity.getContent(), "UTF-8");
        }

        if (isGoodResponseCode(responseCode)) {
            if (responseString == null) {
                out.println("Operation succeeded.");
            }
            else {
                // Tries a JSON object first, then a JSON array, then the raw text. JSON is
                // re-printed with an indent of two spaces.
                try {
                    JSONObject responseJsonObject = new JSONObject(responseString);
                    out.println(responseJsonObject.toString(2));
                }
                catch (JSONException jsone) {
                    try {
                        JSONArray responseJsonArray = new JSONArray(responseString);
                        out.println(responseJsonArray.toString(2));
                    }
                    catch (JSONException jsone2) {
                        out.print(responseString);
                    }
                }
                // Ends output with a newline in every case, including the raw text printed with
                // print.
                out.println();
            }

        }
        else {
            // Only 302 is followed. The same request object is re-sent to the Location URI, and
            // the status from that final call is returned. Other 3xx codes fall through to the
            // failure branch.
            if (responseCode == 302) {
                Header locationHeader = response.getFirstHeader("Location");
                method.setURI(URI.create(locationHeader.getValue()));

                responseCode = executeMethod(client, method, out, err);
            }
            else {
                // Failures go to err: the server's body if there is one, otherwise just the status
                // code.
                if (responseString == null) {
                    err.println("Operation failed: " + responseCode);
                }
                else {
                    err.println(responseString);
                }
            }
        }

        // Returns the HTTP status code itself, not a process exit code. For a followed redirect,
        // it is the status of the last request.
        return responseCode;
    }
}
