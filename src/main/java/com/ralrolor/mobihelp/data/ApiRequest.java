/*
 * Collects the parts of one helpdesk call and turns them into HTTP text. Callers set the relative
 * path, fields, files and header flags. MobihelpSettings.execute then reads the path, headers and
 * API key flag, puts encodeParams into the query for GET, and asks getContentType and writeBody
 * for the body of other methods. Whether any file was added decides the body format, urlencoded or
 * multipart. getContentType and writeBody test the same condition, so the Content-Type header
 * always matches the body written.
 */
package com.ralrolor.mobihelp.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One call to the helpdesk: a path relative to the host, headers, form fields and files.
 * MobihelpSettings sends it; sending does not change it, so it may be sent again.
 */
public class ApiRequest {
    /**
     * Separates multipart parts; writePartHeader opens each part with it and writeBody closes the
     * body with it.
     */
    private static final String BOUNDARY = "----MobihelpFormBoundary7d41b2";

    private String url;
    /**
     * Each entry is {name, value}, kept in insertion order; a repeated name adds a second field
     * rather than replacing the first.
     */
    private final List<String[]> params = new ArrayList<String[]>();
    /**
     * Each entry is {name, File}; the file is read only when writeBody runs, so every send streams
     * its current contents.
     */
    private final List<Object[]> files = new ArrayList<Object[]>();
    /**
     * Insertion-ordered, and put replaces an existing key, so calling setDefaults or setApiVersion
     * twice leaves one value per header.
     */
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private boolean withApiKey;

    public ApiRequest(String relativeUrl) {
        this.url = relativeUrl;
    }

    public void setUrl(String relativeUrl) {
        this.url = relativeUrl;
    }

    String getUrl() {
        return url;
    }

    /**
     * A null value is sent as an empty field.
     */
    public void addParam(String name, String value) {
        // Storing "" instead of null lets encodeParams and writeBody use param[1] without a null
        // check.
        params.add(new String[] { name, value == null ? "" : value });
    }

    /**
     * A null file is left out.
     */
    public void addFile(String name, File file) {
        if (file != null) {
            files.add(new Object[] { name, file });
        }
    }

    public void setDefaults() {
        headers.put("Accept", "application/json");
        headers.put("User-Agent", "Mobihelp-Android/1.5.4");
    }

    /**
     * The stored API key goes with this request.
     */
    public void addApiKey() {
        withApiKey = true;
    }

    /**
     * Same steps as prepareForGet; either one just sets the default headers and asks for the API
     * key.
     */
    public void prepareForPost() {
        setDefaults();
        addApiKey();
    }

    public void prepareForGet() {
        setDefaults();
        addApiKey();
    }

    public void setApiVersion(String version) {
        headers.put("X-Api-Version", version);
    }

    boolean isWithApiKey() {
        return withApiKey;
    }

    Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * The fields urlencoded, for a query or a form body.
     */
    String encodeParams() throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        // Example: fields ("q", "a b") and ("n", "1") give "q=a+b&n=1", since URLEncoder writes a
        // space as "+".
        for (String[] param : params) {
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(param[1], "UTF-8"));
        }
        return query.toString();
    }

    String getContentType() {
        return files.isEmpty() ? "application/x-www-form-urlencoded; charset=UTF-8"
                : "multipart/form-data; boundary=" + BOUNDARY;
    }

    void writeBody(OutputStream out) throws IOException {
        // With no files the body is exactly the urlencoded field string, matching the form
        // Content-Type from getContentType.
        if (files.isEmpty()) {
            out.write(encodeParams().getBytes(AppConstants.CHARSET));
            return;
        }
        // Text fields come first, each as a part header, its UTF-8 value and a closing CRLF.
        for (String[] param : params) {
            writePartHeader(out, param[0], null);
            out.write(param[1].getBytes(AppConstants.CHARSET));
            out.write("\r\n".getBytes(AppConstants.CHARSET));
        }
        for (Object[] part : files) {
            File file = (File) part[1];
            writePartHeader(out, (String) part[0], file.getName());
            // The stream is closed in finally, so a failed write does not leave the file open.
            InputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes(AppConstants.CHARSET));
        }
        // The closing delimiter is the boundary with a trailing "--", written once after the last
        // part.
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(AppConstants.CHARSET));
    }

    /**
     * A null fileName writes a plain field header; a file name adds the filename attribute and a
     * binary Content-Type. The blank line at the end separates the header from the part's data.
     */
    private static void writePartHeader(OutputStream out, String name, String fileName) throws IOException {
        StringBuilder header = new StringBuilder("--").append(BOUNDARY).append("\r\n")
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            header.append("; filename=\"").append(fileName).append("\"\r\nContent-Type: application/octet-stream");
        }
        header.append("\r\n\r\n");
        out.write(header.toString().getBytes(AppConstants.CHARSET));
    }
}
