/*
 * Fetches XML over HTTP and reads values out of DOM documents. getXml catches every exception and
 * then returns a fixed document with an error element, which hasTag can detect. The reading
 * helpers return null, "" or false for a null document or a missing tag rather than throwing.
 */
package pl.jalnenor.inovameteo.activities.utils;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class that provides more generic methods for operating on xml files
 * 
 */
public class XmlUtils {
    private static final String XML_CANT_CONNECT = "<xmlresponse><error>Can't connect to server</error></xmlresponse>";
    private static final String TAG = XmlUtils.class.getSimpleName();
    
    public static String getXml(String url) {
        // Stays the fixed error document unless the response body is read in full; every caught
        // exception falls through to it.
        String xml = XML_CANT_CONNECT;

        try {
            HttpClient client = new DefaultHttpClient();

            HttpParams params = client.getParams();
            params.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "utf-8");
            HttpGet httpGet = new HttpGet(url);

            // Making HTTP request
            HttpResponse httpResponse = client.execute(httpGet);
            HttpEntity httpEntity = httpResponse.getEntity();
            // UTF-8 is applied only when the response does not declare its own charset.
            xml = EntityUtils.toString(httpEntity, HTTP.UTF_8);

        } catch (UnsupportedEncodingException e) {

        } catch (MalformedURLException e) {

        } catch (IOException e) {

        } catch (Exception e) {
            
        }

        // return XML
        return xml;
    }
    
    public static final Document XmlFromString(String strXml) {

        Document dom = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // do not expand entity references coming from the server response
        dbf.setExpandEntityReferences(false);

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            ByteArrayInputStream encXML = new ByteArrayInputStream(strXml.getBytes("UTF8"));
            dom = db.parse(encXML);

        } catch (ParserConfigurationException pcEx) {
            Log.e(TAG, "ParserConfigurationException: " + pcEx.getMessage());

        } catch (SAXException saxEx) {
            Log.e(TAG, "SAXException: " + saxEx.getMessage());

        } catch (IOException ioEx) {
            Log.e(TAG, "IOException: " + ioEx.getMessage());
        }

        // Null when parsing fails; getValue and hasTag accept a null document.
        return dom;
    }

    /**
     * Joins only the direct text children and skips nested elements and CDATA, so
     * <a>1<b>2</b>3</a> gives "13". A null node, or one without children, gives "".
     */
    public static final String getElementValue(Node elem) {
        if(elem != null) {
            if (elem.hasChildNodes()) {
                Node kid;
                StringBuffer sb = new StringBuffer("");
    
                for (kid = elem.getFirstChild(); kid != null; kid = kid.getNextSibling()) {
                    if (kid.getNodeType() == Node.TEXT_NODE) {
                        sb.append(kid.getNodeValue());
                    }
                }
    
                return sb.toString();
            }
        }

        return "";
    }

    public static final String getValue(Element item, String str) {
        if (item != null) {
            NodeList n = item.getElementsByTagName(str);

            // Takes the first match in document order, searching all descendants; with no match
            // item(0) is null and the result is "".
            return getElementValue(n.item(0));
        } else {
            return "";
        }
    }

    /**
     * Same lookup as the Element overload, but over the whole document.
     */
    public static final String getValue(Document doc, String str) {
        if (doc != null) {
            NodeList n = doc.getElementsByTagName(str);

            return getElementValue(n.item(0));
        } else {
            return "";
        }
    }

    /**
     * Parses the whole string on each call, and a failed parse gives false. With tag "error" it is
     * true for the failure document returned by getXml.
     */
    public static final boolean hasTag(String xml, String tagName) {
        Document doc = XmlFromString(xml);

        return hasTag(doc, tagName);
    }

    public static final boolean hasTag(Document doc, String tagName) {
        boolean result = false;

        if (doc != null) {
            NodeList tagNodes = doc.getElementsByTagName(tagName);
            if (tagNodes.getLength() != 0) {
                result = true;
            }
        }

        return result;
    }
}
