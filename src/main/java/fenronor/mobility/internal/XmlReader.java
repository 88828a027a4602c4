package fenronor.mobility.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A read-only class for XML files, run by DOM.
 *
 */
public final class XmlReader {

    private Document xmlDocument;
    private ArrayList<String[]> xmlTable;

    /**
     * Default constructor, creates an empty XmlReader without a document.
     */
    public XmlReader() {
        this.xmlTable = new ArrayList<String[]>();
    }

    /**
     * Constructs an XmlReader object, and sets a document's data for it.
     *
     * @param documentContent a valid XML document's text, or null for no document
     */
    public XmlReader(final String documentContent) {
        this.xmlTable = new ArrayList<String[]>();
        if (documentContent != null) {
            try {
                final InputStream inputStream = new ByteArrayInputStream(documentContent.getBytes());
                final DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
                // Refuse DOCTYPE declarations so the content cannot pull in external entities.
                try {
                    builderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    builderFactory.setExpandEntityReferences(false);
                }
                final DocumentBuilder xmlBuilder = builderFactory.newDocumentBuilder();
                this.xmlDocument = xmlBuilder.parse(inputStream);
                if (this.xmlDocument != null) {
                    this.xmlDocument.getDocumentElement().normalize();
                }
            } catch (IOException e) {
            } catch (SAXException e2) {
            } catch (ParserConfigurationException e3) {
            } catch (NullPointerException e4) {
            }
        }
    }

    /**
     * This function is used to parse the value of a fixed tag to an Integer.
     *
     * @return tag's internal content as an Integer. In case the document wasn't set, 0 is returned.
     */
    public final int readInt() {
        int res = 0;
        if (xmlDocument != null) {
            res = Integer.valueOf(xmlDocument.getElementsByTagName(decodeString("", new int[] {  }).intern())
                    .item(0).getFirstChild().getNodeValue());
        }
        return res;
    }

    private static char[] stringTable = {};

    private static String decodeString(final String str, final int[] keys) {
        final byte[] inbuf = str.getBytes(StandardCharsets.ISO_8859_1);
        final int offset = keys[0];
        final int len = keys[1];
        final int key1 = keys[2];
        final int key2 = keys[3];
        final char[] buf = new char[len];
        System.arraycopy(XmlReader.stringTable, offset, buf, 0, len);
        final char[] mid;
        if (inbuf != null) {
            mid = new char[len];
            int i = 0;
            char l = 0;
            for (l = 0; i < len; ++i) {
                if (inbuf[i] == 1) {
                    mid[i] = (char) ((buf[i] << 1) + 1 - l);
                } else {
                    mid[i] = (char) ((buf[i] << 1) - l);
                }
                l = mid[i];
            }
        } else {
            mid = buf;
        }
        if (key2 > 0) {
            final char[] mid2 = new char[len];
            System.arraycopy(mid, 0, mid2, 0, len);
            System.arraycopy(mid2, 0, mid, len - key2, key2);
            System.arraycopy(mid2, key2, mid, 0, len - key2);
        }
        final char[] mid2 = new char[len];
        for (int i = 0; i < len; ++i) {
            mid2[i] = mid[len - i - 1];
        }
        if (key1 > 0) {
            for (int i = 0; i < len; ++i) {
                mid2[i] -= (char) keys[2];
            }
        }
        return new String(mid2);
    }
}
