/*
 * Builds and runs HTTP GET and POST requests on a small-device connection framework, with optional
 * routing through a fixed gateway host, plus string, byte and SMS helpers. The request method
 * picks GET or POST, and openGet prepares the connection and its headers. readResponse or
 * postAndRead then sends the request, follows temporary redirects and reads the body through
 * readBytes. The static proxy switch is shared by every instance, while extra headers belong to
 * each instance. Headers must be set before the response is requested, which is why the send and
 * read steps always come after openGet.
 */
package cylerex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class HttpFetcher {

    private final String proxyHost = "10.1.1.1";
    private final String hostHeaderName = "X-Online-Host";
    /**
     * Static, so setUseProxy changes routing for every instance at once.
     */
    private static boolean useProxy = false;
    private Hashtable extraHeaders = null;

    public final HttpConnection openViaProxy(String url) throws Exception {
        String proxyConnectUrl = "http://" + proxyHost;

        String path;
        String baseUrl = getBaseUrl(url);
        String host = baseUrl.substring(7);
        if (url.equals(baseUrl)) {
            proxyConnectUrl = proxyConnectUrl + "/";
        } else {
            path = url.substring(baseUrl.length());
            proxyConnectUrl = proxyConnectUrl + path;
        }

        HttpConnection conn = (HttpConnection) Connector.open(proxyConnectUrl);
        conn.setRequestProperty(hostHeaderName, host);
        return conn;

    }

    public static final String getBaseUrl(String input) {
        if (input.startsWith("http://")) {
            int ii = input.substring(7).indexOf("/");
            if (ii == -1) {
                return input;
            } else {
                return input.substring(0, ii + 7);
            }
        } else {
            return null;
        }
    }

    public static void sendSms(String message, String destination) throws
            Exception {
        MessageConnection mc = (MessageConnection) Connector.open(
                "sms://" + destination);
        TextMessage tm = (TextMessage) mc.newMessage(MessageConnection.
                TEXT_MESSAGE);
        tm.setPayloadText(message);
        mc.send(tm);
        mc.close();
    }

    public HttpFetcher() {
    }

    public final HttpConnection openConnection(String url) throws Exception {
        return (HttpConnection) Connector.open(url);
    }

    /**
     * Moving the index past the inserted text means a replacement that contains the search text is
     * not matched again. For example, replacing "a" with "ab" in "aa" gives "abab".
     */
    public static final String replaceAll(String input, String from, String to) {
        int fromLength = from.length();
        int toLength = to.length();

        String result = input;
        int ii = 0;
        while (true) {
            ii = result.indexOf(from, ii);

            if (ii == -1) {
                break;
            }

            result = result.substring(0, ii) + to + result.substring(ii +
                    fromLength);
            ii += toLength;
        }
        return result;
    }

    /**
     * Returns the first span that starts with left and ends with the first following right, with
     * both delimiters included. For example, "x<b>hi</b>y" with "<b>" and "</b>" trims to
     * "<b>hi</b>y". It then finds "</b>" at 2 after the left tag and returns 2+4+3=9 characters,
     * "<b>hi</b>".
     */
    public static final String extractDelimited(String html, String left,
                                                String right) throws Exception {
        int ii = html.indexOf(left);
        if (ii == -1) {
            throw new Exception("can not find search result");
        }

        html = html.substring(ii);
        // The search for right starts after left, so a right that overlaps left cannot end the
        // match.
        ii = html.substring(left.length()).indexOf(right);

        if (ii == -1) {
            throw new Exception("can not find search result");
        }
        return html.substring(0, ii + right.length() + left.length());
    }

    public static final String extractInner(String html, String left,
                                            String right) throws Exception {
        String raw = extractDelimited(html, left, right);
        return raw.substring(left.length(), raw.length() - right.length());
    }

    public final HttpConnection openGet(String url, String followUrl) throws
            Exception {

        //strip "http://" from the query string
        int nidx = url.indexOf("?");
        if (nidx != -1) {
            String query = url.substring(nidx);
            if (query.indexOf("http://") != -1) {
                query = replaceAll(query, "http://", "");
            }

            url = url.substring(0, nidx) + query;

        }

        HttpConnection connection;
        if (useProxy) {
            connection = openViaProxy(url);
        } else {
            connection = openConnection(url);
        }

        connection.setRequestMethod("GET");
        connection.setRequestProperty("User-Agent",
                                      "Nokia7610");
        connection.setRequestProperty("Accept-Charset", "utf-8, gb2312");
        connection.setRequestProperty("Accept",
                                      "image/jpeg, text/vnd.wap.wml, text/vnd.sun.j2me.app-descriptor, application/java-archive, application/java, text/plain, image/png,"+
                                      "text/html,*.*");
        connection.setRequestProperty("Accept-Encoding", "deflate, gzip");

        // These are applied after the default headers, so an entry with the same name replaces the
        // default. Keys and values must be Strings, or the casts fail.
        if (extraHeaders != null) {
            Enumeration enumHash = extraHeaders.keys();
            while (enumHash.hasMoreElements()) {
                String key = (String) enumHash.nextElement();
                connection.setRequestProperty(key,
                                              (String) extraHeaders.get(key));
            }
        }

        if (followUrl != null) {
            connection.setRequestProperty("Referer", followUrl);
        }

        return connection;
    }

    /**
     * Reopens only on a 302 response, through openGet with no Referer, so the new request is
     * always a GET. Other status codes, including other redirects, return the current connection
     * unchanged.
     */
    private final HttpConnection followRedirects(HttpConnection connection) throws
            Exception {
        String nurl;
        while (true) {
            int nCode = connection.getResponseCode();
            if (nCode == HttpConnection.HTTP_MOVED_TEMP) {
                nurl = connection.getHeaderField("Location");
                connection.close();
                connection = openGet(nurl, null);
            } else {
                break;
            }
        }
        return connection;
    }

    /**
     * A limit of -1 means no limit. With a limit, a Range header asks for bytes 0 to limit, and
     * redirects are not followed. Without one, temporary redirects are followed first. The stream
     * and the connection are both closed even if reading fails.
     */
    public final byte[] readResponse(HttpConnection connection, long limit) throws
            Exception {
        if (limit != -1) {
            connection.setRequestProperty("Range",
                                          "bytes=" + ("0-" + limit));
        } else {
            connection = followRedirects(connection);
        }

        byte[] results;
        InputStream is = null;
        try {
            is = connection.openInputStream();
            results = readBytes(is, limit);
        } finally {
            if (is != null) {
                is.close();
            }
            connection.close();
        }
        return results;
    }

    /**
     * The body is written and closed before followRedirects asks for the status code, since that
     * call sends the request. A redirect turns the request into a GET on the new location.
     */
    public final byte[] postAndRead(HttpConnection connection, byte[] postData,
                                    long limit) throws Exception {
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Length",
                                      "" +
                                      postData.length);
        byte[] results;
        InputStream is = null;
        try {
            OutputStream os = connection.openOutputStream();
            try {
                os.write(postData);
            } finally {
                os.close();
            }
            connection = followRedirects(connection);

            is = connection.openInputStream();
            results = readBytes(is, limit);
        } finally {
            if (is != null) {
                is.close();
            }
            connection.close();
        }
        return results;
    }

    /**
     * The connection always starts as a GET from openGet. When post data is given, postAndRead
     * switches the method to POST.
     */
    public byte[] request(String url, String followedFrom, byte[] postData,
                          long maxBytes) throws Exception {
        HttpConnection connection = openGet(url, followedFrom);
        if (postData == null) {
            return readResponse(connection, maxBytes);
        } else {
            return postAndRead(connection, postData, maxBytes);
        }
    }

    /**
     * Reads until end of stream, or until limit bytes have been taken when limit is not -1. With
     * limit 250, the reads ask for 100, 100 and then only 50. A limit of 0 asks for zero bytes
     * once, then stops with an empty array. The input stream is closed only when its end is
     * reached.
     */
    public static final byte[] readBytes(InputStream is, long limit) throws
            IOException {
        int bufferLength = 100;
        byte[] buf = new byte[bufferLength];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int rcvd = 0;
        while (true) {
            // A partial fill is capped at the remaining limit, so no more than limit bytes are
            // ever read.
            if (limit < bufferLength && limit != -1) {
                rcvd = is.read(buf, 0, (int) limit);
            } else {
                rcvd = is.read(buf);
            }

            if (rcvd == -1) {
                is.close();
                break;
            }
            out.write(buf, 0, rcvd);

            if (limit == -1) {
                continue;
            }
            limit -= rcvd;
            if (limit == 0) {
                break;
            }
        }
        byte[] result = out.toByteArray();
        out.close();
        return result;
    }

    /**
     * Carriage returns are dropped and a line feed ends the line, so both "\r\n" and "\n" endings
     * work. At end of stream the stream is closed, and the bytes read so far are returned,
     * possibly as an empty string.
     */
    public static final String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream sb = new ByteArrayOutputStream();

        int tmpChar;
        while (true) {
            tmpChar = is.read();
            if (tmpChar == -1) {
                break;
            } else if (tmpChar == 0x0d) {
            } else if (tmpChar == 0x0a) {
                break;
            } else {
                sb.write(tmpChar);
            }
        }
        if (tmpChar == -1) {
            is.close();
        }
        String result = bytesToString(sb.toByteArray());
        sb.close();
        return result;
    }

    /**
     * Returns null instead of throwing if the platform cannot decode UTF-8.
     */
    public static final String bytesToString(byte[] rawString) {
        try {
            return new String(rawString, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * writeUTF puts a two-byte length before the modified UTF-8 bytes. Skipping it leaves only the
     * encoded text. Any failure, such as text whose encoding is longer than writeUTF allows,
     * returns null.
     */
    public static final byte[] encodeModifiedUtf8(String raw) {
        try {
            ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(rawOut);
            dos.writeUTF(raw);
            ByteArrayInputStream in = new ByteArrayInputStream(rawOut.
                    toByteArray());
            rawOut.close();
            // skip the two-byte length prefix written by writeUTF
            in.skip(2);
            byte[] input2 = readBytes(in, -1);
            in.close();
            return input2;
        } catch (Exception e) {
            return null;
        }
    }


    /**
     * Collects every non-overlapping span in the same way as extractDelimited, searching left to
     * right. After each match, rel holds the match start plus its length. The remaining text is
     * cut there, so the next search starts just past the match.
     */
    public static Vector extractAll(String all, String left, String right) throws
            Exception {
        Vector results = new Vector();

        int rel = 0;
        int ii;
        try {
            while (true) {

                all = all.substring(rel);
                rel = 0;

                ii = all.indexOf(left);
                if (ii == -1) {
                    break;
                }
                rel += ii;
                String search = all.substring(ii);
                int endMatch = search.substring(left.length()).indexOf(right);

                if (endMatch == -1) {
                    break;
                }

                String result = search.substring(0,
                                                 endMatch + right.length() +
                                                 left.length());
                rel += result.length();
                results.addElement(result);
            }
        } catch (Exception e) {
            // any failure ends the search with the matches found so far
        }

        return results;
    }

    public static final void setUseProxy(boolean v) {
        useProxy = v;
    }

    public final void setExtraHeaders(Hashtable extraHeaders) {
        this.extraHeaders = extraHeaders;
    }

    public Hashtable getExtraHeaders() {
        return extraHeaders;
    }

    /**
     * Maps a signed byte to the range 0 to 255; for example, -1 becomes 255.
     */
    public static final int toUnsigned(byte b) {
        if (b >= 0) {
            return b;
        } else {
            return b + 256;
        }
    }

    /**
     * Pads each byte to two uppercase hex digits, so {10, -1} gives "0AFF" and an empty array
     * gives "".
     */
    public static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        String s = "";
        for (int i = 0; i < data.length; i++) {
            s = Integer.toHexString(toUnsigned(data[i]));
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s.toUpperCase());
        }
        return sb.toString();
    }

}
