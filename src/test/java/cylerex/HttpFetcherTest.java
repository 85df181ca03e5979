/*
 * Checks HttpFetcher without a network. rulesOfTheFetcher pins readBytes' chunk sizes and limit,
 * replaceAll's single pass, the delimiter extractors and toHex.
 * aRedirectClosesTheConnectionItLeaves registers a proxy http connector through ImplFactory, so
 * request follows two 302 answers. It then checks that every connection opened along the way was
 * closed.
 */
package cylerex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

import org.junit.Test;
import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorDelegate;

/** The text and byte rules that the upload and its callers rest on. */
public class HttpFetcherTest {

    @Test
    public void rulesOfTheFetcher() throws Exception {
        // Holds 250 distinct bytes, so any loss or reordering fails the array comparison.
        byte[] data = new byte[250];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Each read is at most 100 bytes, and the last is cut to the limit.
        final int[] reads = new int[4];
        // Records the length asked by each read. A limit of 150 gives calls for 100, then 50, and
        // no further calls, so the last two slots stay 0.
        InputStream in = new ByteArrayInputStream(data) {
            int calls;

            public synchronized int read(byte[] b, int off, int len) {
                reads[calls++] = len;
                return super.read(b, off, len);
            }
        };
        assertEquals(150, HttpFetcher.readBytes(in, 150).length);
        assertArrayEquals(new int[]{100, 50, 0, 0}, reads);
        // A limit of -1 reads to the end of the stream, here all 250 bytes.
        assertArrayEquals(data, HttpFetcher.readBytes(new ByteArrayInputStream(data), -1));
        // A limit larger than the stream returns only the 6 bytes the stream had.
        assertEquals(6, HttpFetcher.readBytes(new ByteArrayInputStream("return".getBytes()), 40).length);

        assertEquals("a-b-c", HttpFetcher.replaceAll("a b c", " ", "-"));
        // The search resumes after each inserted text, so "xax" becomes "xaax" without repeating.
        assertEquals("xaax", HttpFetcher.replaceAll("xax", "a", "aa")); // the inserted text is not searched again
        assertEquals("q=www.x.cn/", HttpFetcher.replaceAll("q=http://www.x.cn/", "http://", ""));

        // extractDelimited keeps the delimiters and takes the first pair. extractInner drops them,
        // giving "" when nothing lies between.
        assertEquals("[x]", HttpFetcher.extractDelimited("ab[x]c[y]", "[", "]"));
        assertEquals("<b>1</b>", HttpFetcher.extractDelimited("<b>1</b><b>2</b>", "<b>", "</b>"));
        assertEquals("1", HttpFetcher.extractInner("<b>1</b><b>2</b>", "<b>", "</b>"));
        assertEquals("", HttpFetcher.extractInner("<><>", "<>", "<>"));
        // A missing right delimiter throws with this message rather than returning a value.
        try {
            HttpFetcher.extractDelimited("ab[x", "[", "]");
            fail("no right delimiter");
        } catch (Exception expected) {
            assertEquals("can not find search result", expected.getMessage());
        }
        // extractAll collects complete pairs in order, skips text between them and drops the
        // unterminated "[4".
        assertEquals("[[1], [2], [3]]", HttpFetcher.extractAll("[1]-[2][3][4", "[", "]").toString());
        assertTrue(HttpFetcher.extractAll("none", "[", "]").isEmpty());

        // Gives two upper-case digits per byte, with signed bytes read as unsigned: -1 gives FF
        // and -128 gives 80.
        assertEquals("000AFF7F80", HttpFetcher.toHex(new byte[]{0, 10, -1, 127, -128}));
        assertEquals("", HttpFetcher.toHex(new byte[0]));
    }

    @Test
    public void aRedirectClosesTheConnectionItLeaves() throws Exception {
        // Each http connection opened here answers 302 to the next path, up to /3, which answers 200.
        final Vector<String> open = new Vector<String>();
        // Records each opened URL and answers with a connection proxy whose hop number is the
        // URL's last digit.
        ImplFactory.registerGCF("http", Phone.proxy(ConnectorDelegate.class, (p, m, a) -> {
            final String url = (String) a[0];
            open.addElement(url);
            final int hop = url.charAt(url.length() - 1) - '0';
            return Phone.proxy(HttpConnection.class, (c, cm, ca) -> {
                switch (cm.getName()) {
                    // Hops 1 and 2 answer 302 with a header naming the next hop; hop 3 answers
                    // 200.
                    case "getResponseCode": return hop < 3 ? HttpConnection.HTTP_MOVED_TEMP : HttpConnection.HTTP_OK;
                    case "getHeaderField": return "http://site/" + (hop + 1);
                    case "openInputStream": return new ByteArrayInputStream("return".getBytes());
                    // Closing removes the URL, so open holds only connections still open.
                    case "close": open.removeElement(url); return null;
                    default: return null;
                }
            });
        }));
        // With null arguments and limit -1, the request follows both redirects and returns hop 3's
        // body.
        assertEquals("return", new String(new HttpFetcher().request("http://site/1", null, null, -1)));
        assertTrue(open.toString(), open.isEmpty());
    }
}
