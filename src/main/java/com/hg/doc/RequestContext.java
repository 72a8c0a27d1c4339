/*
 * Declares what document code needs from one HTTP request and its response: typed parameter reads
 * with defaults, the parameter map, path, base URL, byte output, flushing and resetting, file
 * name, content type and encoding.
 */
package com.hg.doc;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface RequestContext
{
    void writeBytes(byte[] data);

    void handleRequest(HttpServletRequest request, HttpServletResponse response);

    String getParameter(String name);

    String getStringOr(String name, String deflt);

    int getInt(String name, int deflt);

    double getDouble(String name, double deflt);

    HashMap getParameters();

    String getPath();

    String getBaseUrl();

    void setFileName(String name) throws Exception;

    void flush() throws Exception;

    String getContentType();

    void reset();

    String getEncoding();
}
