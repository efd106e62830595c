/* Stand-in for the VoIP SDK's native XML element tree (the SDK is not served). */
package cz.dorvezo.ali;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/** An element of a DOM tree; children share their parent's document. */
public class XML {
    private final Element mElement;

    private XML(Element element) {
        mElement = element;
    }

    private static DocumentBuilder builder() throws ParserConfigurationException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        builder.setErrorHandler(new DefaultHandler()); // fatal errors throw, nothing is printed
        return builder;
    }

    /** Throws IllegalArgumentException when the text is no XML. */
    public static XML parse(String text) {
        try {
            return new XML(builder().parse(new InputSource(new StringReader(text))).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The root element of a file; null when the file is missing or no XML. */
    public static XML load(String path) {
        try {
            return new XML(builder().parse(new File(path)).getDocumentElement());
        } catch (Exception e) {
            return null;
        }
    }

    public static XML create(String name) {
        try {
            org.w3c.dom.Document document = builder().newDocument();
            return new XML((Element) document.appendChild(document.createElement(name)));
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getName() {
        return mElement.getTagName();
    }

    public String getValue() {
        return mElement.getTextContent();
    }

    /** Null when absent. */
    public String getAttribute(String name) {
        return mElement.hasAttribute(name) ? mElement.getAttribute(name) : null;
    }

    public boolean hasAttribute(String name) {
        return mElement.hasAttribute(name);
    }

    public void setAttribute(String name, String value) {
        mElement.setAttribute(name, value);
    }

    /** The first child element with this name, or null. */
    public XML getChild(String name) {
        for (XML child : getChildren()) {
            if (child.getName().equals(name)) {
                return child;
            }
        }
        return null;
    }

    public String getChildValue(String name) {
        XML child = getChild(name);
        return child == null ? null : child.getValue();
    }

    public XML[] getChildren() {
        List<XML> children = new ArrayList<XML>();
        for (Node n = mElement.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                children.add(new XML((Element) n));
            }
        }
        return children.toArray(new XML[0]);
    }

    /** Appends a child element holding the text value. */
    public XML createChild(String name, String value) {
        XML child = new XML((Element) mElement.appendChild(mElement.getOwnerDocument().createElement(name)));
        child.mElement.setTextContent(value);
        return child;
    }

    public void addOrReplaceChild(String name, String value) {
        XML child = getChild(name);
        if (child == null) {
            createChild(name, value);
        } else {
            child.mElement.setTextContent(value);
        }
    }

    /** Appends a deep copy of an element of any tree and returns the copy. */
    public XML addChild(XML xml) {
        return new XML((Element) mElement.appendChild(mElement.getOwnerDocument().importNode(xml.mElement, true)));
    }

    /** False when the file cannot be written. */
    public boolean save(String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            write(new StreamResult(out));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void write(Result result) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.transform(new DOMSource(mElement), result);
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        try {
            write(new StreamResult(writer));
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }
}
