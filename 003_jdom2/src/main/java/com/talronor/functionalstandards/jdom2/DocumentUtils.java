package com.talronor.functionalstandards.jdom2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.xerces.impl.io.MalformedByteSequenceException;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.JDOMParseException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * Utility class with bunch of methods for handling document operations.
 *
 */
public class DocumentUtils {

    private static final Logger LOGGER = Logger.getLogger(DocumentUtils.class.getName());

    private DocumentUtils() {
    }

    /**
     * Creates a SAX builder which does not resolve external entities.
     *
     * @return new SAX builder
     */
    private static SAXBuilder newSaxBuilder() {
        // A new builder is made on every call, so the entity settings below always apply and no
        // builder is shared between callers.
        SAXBuilder builder = new SAXBuilder();
        // Turning off external general and parameter entities and the loading of an external DTD
        // stops the parser from pulling in outside content named in a DOCTYPE. Every read in this
        // class goes through here.
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    /**
     * Read a xml string to {@link Document}.
     *
     * @param xml the source xml string
     * @return document, built from xml is some error occurres
     * @throws JDOMException if any error occurred
     * @throws IOException   if any error occurred
     */
    public static Document readToDocument(String xml) throws JDOMException, IOException {
        // Reading from characters means any encoding named in the XML declaration has no effect on
        // decoding.
        try (StringReader reader = new StringReader(xml)) {
            return newSaxBuilder().build(reader);
        }
    }

    /**
     * Read the xml file to {@link Document}.
     *
     * @param f the source xml file
     * @return document, built from xml is some error occurres
     * @throws JDOMException if any error occurred
     * @throws IOException   if any error occurred
     */
    public static Document readToDocument(File f) throws JDOMException, IOException {
        return readToDocument(f.toPath());
    }


    /**
     * Read the xml file to {@link Document}.
     *
     * @param path the path to the source xml file
     * @return document, built from xml is some error occurres
     * @throws JDOMException if any error occurred
     * @throws IOException   if any error occurred
     */
    public static Document readToDocument(Path path) throws JDOMException, IOException {
        // try automatic encoding detection
        try (InputStream fis = Files.newInputStream(path)) {
            return readToDocument(fis);
        }
    }

    /**
     * Try to read the xml file to {@link Document} with alternate encodings if automatic fails.
     *
     * @param f          the source xml file
     * @param altCharset alternate encoding to try
     * @return document, built from xml is some error occurres
     * @throws JDOMException if any error occurred
     * @throws IOException   if any error occurred
     */
    public static Document tryReadToDocument(File f, Charset altCharset) throws JDOMException, IOException {
        // try automatic encoding detection
        try {
            // Only a parse failure caused by bad byte sequences triggers the fallback below. Other
            // parse errors and any IOException go straight to the caller.
            return readToDocument(f);
        } catch (JDOMParseException e) {
            // check if lack of encoding information
            if (isExceptionCauseBy(e, MalformedByteSequenceException.class)) {
                LOGGER.log(Level.SEVERE, "reading xml file with automatic encoding dection", e);
            } else {
                throw e;
            }
        }

        // encoding detection fails, try alternate charsets
        if (altCharset != null) {
            List<Charset> charsets = Arrays.asList(altCharset);
            LOGGER.log(Level.FINE, "reading xml file with automatic encoding dection failed, try reading with alternate encodings");
            Document doc;
            for (Charset charset : charsets) {
                LOGGER.log(Level.FINE, String.format("try reading xml file with using encoding %s", charset.name()));
                // read to document
                try (InputStream inputStream = Files.newInputStream(f.toPath());
                        Reader reader = new InputStreamReader(inputStream, charset)) {
                    // With a character stream set, the parser reads the characters already decoded
                    // with the given charset. The setEncoding call below only records that name on
                    // the source.
                    InputSource is = new InputSource(reader);
                    is.setEncoding(charset.name());
                    doc = newSaxBuilder().build(is);
                } catch (JDOMParseException e) {
                    // A fallback charset that also yields malformed bytes is logged and skipped.
                    // Any other parse error aborts the whole attempt.
                    if (isExceptionCauseBy(e, MalformedByteSequenceException.class)) {
                        LOGGER.log(Level.SEVERE, String.format("reading xml file with using encoding %s", charset.name()));
                    } else {
                        throw e;
                    }
                    continue;
                }
                return doc;

            }
        }

        // after all, no valid encoding
        throw new IOException("No valid encodings.");
    }

    /**
     * Detect a specific cause of given exception or parent
     *
     * @param e        the source exception
     * @param causedBy the detected class
     * @return <code>true</code> if some of parent exceptions has given class - <code>false</code> otherwise
     */
    private static boolean isExceptionCauseBy(Throwable e, Class causedBy) {
        // The whole cause chain is walked. The class must match exactly, so subclasses of causedBy
        // are not detected.
        Throwable check = e;
        while (check != null) {
            if (check.getClass() == causedBy) {
                return true;
            }
            check = check.getCause();
        }
        return false;
    }

    /**
     * @param is the source input stream
     * @return document build from given input stream
     * @throws JDOMException if any error occurred
     * @throws IOException   if any error occurred
     */
    public static Document readToDocument(InputStream is) throws JDOMException, IOException {
        // The stream is not closed here. The caller owns it.
        return newSaxBuilder().build(is);
    }

    /**
     * Write a given document to string with given charset and output format.
     *
     * @param document document to write
     * @param format   the output format
     * @param charset  the used charset
     * @return document as string of some error occurres
     */
    public static String writeToString(Document document, Format format, Charset charset) throws IOException {
        // The charset only affects the declared encoding and which characters get escaped. The
        // returned String itself is not encoded.
        try (StringWriter stringio = new StringWriter()) {
            writeToWriter(document, format, charset, stringio);
            return stringio.toString();
        }
    }

    /**
     * Write a given document to string with given charset and output format.
     *
     * @param document      document to write
     * @param format        the output format
     * @param charset       the used charset
     * @param withoutXmlDecl if <code>true</code>, will write document without xml declartion, otherwise with xml declaration
     * @return document as string of some error occurres
     */
    public static String writeToString(Document document, Format format, Charset charset, boolean withoutXmlDecl) throws IOException {
        if (withoutXmlDecl) {
            // The caller's Format is cloned before it is changed, so it keeps its declaration
            // settings.
            Format fmtWithoutDecl = format.clone();
            fmtWithoutDecl.setOmitDeclaration(true);
            // Both the declaration and its encoding attribute are left out.
            fmtWithoutDecl.setOmitEncoding(true);
            return writeToString(document, fmtWithoutDecl, charset);
        } else {
            return writeToString(document, format, charset);
        }
    }

    /**
     * Write a given document to file with given charset and output format.
     *
     * @param document document to write
     * @param format   the output format
     * @param dest     the destination file
     * @param charset  the used charset
     */
    public static void writeToFile(Document document, Format format, Charset charset, File dest) throws IOException {
        Objects.requireNonNull(dest, "'dest' must not be null");
        writeToFile(document, format, charset, dest.toPath());
    }

    /**
     * Write a given document to file with given charset and output format.
     *
     * @param document document to write
     * @param format   the output format
     * @param dest     destination path to the file
     * @param charset  the used charset
     */
    public static void writeToFile(Document document, Format format, Charset charset, Path dest) throws IOException {
        Objects.requireNonNull(dest, "'dest' must not be null");
        // The same charset encodes the bytes and names the encoding in the declaration, so the two
        // always agree. An existing file at dest is overwritten.
        try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(dest), charset)) {
            writeToWriter(document, format, charset, writer);
        }
    }

    /**
     * Write a given document to given writer with given charset and output format.
     *
     * @param document document to write
     * @param format   the output format
     * @param charset  the used charset
     * @param writer   destination writer
     * @throws IOException if any error occurrs
     */
    public static void writeToWriter(Document document, Format format, Charset charset, Writer writer) throws IOException {
        Objects.requireNonNull(document, "'document' must not be null");
        Objects.requireNonNull(format, "'format' must not be null");
        Objects.requireNonNull(charset, "'charset' must not be null");

        // copy format so the given format stays unchanged
        Format formatCopy = format.clone();
        // The encoding on the copy sets the name in the XML declaration and which characters the
        // outputter escapes. The writer does the actual byte encoding, so it must use the same
        // charset for the declaration to be true.
        formatCopy.setEncoding(charset.name());
        XMLOutputter out = new XMLOutputter(formatCopy);
        // The writer is neither flushed nor closed here. The caller owns it.
        out.output(document, writer);
    }

    /**
     * Write a given document to given writer with given charset and output format.
     *
     * @param document      document to write
     * @param format        the output format
     * @param charset       the used charset
     * @param writer        destination writer
     * @param withoutXmlDecl if <code>true</code>, will write document without xml declartion, otherwise with xml declaration
     * @throws IOException if any error occurrs
     */
    public static void writeToWriter(Document document, Format format, Charset charset, Writer writer, boolean withoutXmlDecl) throws IOException {
        if (withoutXmlDecl) {
            Format fmtWithoutDecl = format.clone();
            fmtWithoutDecl.setOmitDeclaration(true);
            fmtWithoutDecl.setOmitEncoding(true);
            writeToWriter(document, fmtWithoutDecl, charset, writer);
        } else {
            writeToWriter(document, format, charset, writer);
        }
    }

    /**
     * Write a given document to byte array with given charset and output format.
     *
     * @param document document to write
     * @param format   the output format
     * @param charset  the used charset
     * @return document as byte array of some error occurres
     */
    public static byte[] writeToByteArray(Document document, Format format, Charset charset) throws IOException {
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            writeToOutputStream(document, format, charset, baos);
            // Writing to a byte stream lets the outputter encode text with the given charset, so
            // the bytes match the declared encoding.
            return baos.toByteArray();
        }
    }

    /**
     * Write a given document to given output stream with given charset and output format.
     *
     * @param document     document to write
     * @param format       the output format
     * @param charset      the used charset
     * @param outputStream destination output stream
     * @throws IOException if any error occurrs
     */
    private static void writeToOutputStream(Document document, Format format, Charset charset, OutputStream outputStream) throws IOException {
        Objects.requireNonNull(document, "'document' must not be null");
        Objects.requireNonNull(format, "'format' must not be null");
        Objects.requireNonNull(charset, "'charset' must not be null");
        Objects.requireNonNull(outputStream, "'outputStream' must not be null");
        Format formatCopy = format.clone();
        formatCopy.setEncoding(charset.name());
        XMLOutputter out = new XMLOutputter(formatCopy);
        out.output(document, outputStream);
    }

    /**
     * Create new document element with given name.
     *
     * @param rootTag the new root tag
     * @return new document
     */
    public static Document create(String rootTag) {
        // Element rejects names that are not valid XML names, so an empty or malformed rootTag
        // throws.
        Element root = new Element(rootTag);
        return new Document(root);
    }
}
