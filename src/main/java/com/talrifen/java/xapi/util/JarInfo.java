/*
 * Writes a diagnostic report for the archive that holds this class. The report gives the manifest
 * text, then either license details with the loader's log messages or a notice that Apache Commons
 * Logging is missing. info(Writer) runs these sections in that order and flushes at the end, and
 * main sends the report to standard output. Each section starts with a dashed header and uses the
 * system line separator.
 */
package com.talrifen.java.xapi.util;

import com.talrifen.java.xapi.license.check.LicenseLoader;
import com.talrifen.java.xapi.license.InvalidLicenseException;
import com.talrifen.java.xapi.license.License;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.List;

public class JarInfo
{
    /**
     * Wraps the stream in a writer using the platform default charset; neither is closed, so the
     * caller keeps ownership of the stream.
     */
    public void info(final OutputStream out) throws IOException {
        this.info(new OutputStreamWriter(out));
    }
    
    public void info(final Writer writer) throws IOException {
        this.infoManifest(writer);
        // The license section runs only if the logging class can be loaded; otherwise only the
        // notice is written.
        if (this.checkClasspath()) {
            this.infoLicense(writer);
        }
        else {
            this.infoClasspath(writer);
        }
        writer.flush();
    }
    
    private void infoManifest(final Writer writer) throws IOException {
        final String lineSeparator = System.getProperty("line.separator");
        writer.write("--- Manifest ---");
        writer.write(lineSeparator);
        final URL classUrl = this.getClass().getResource("/com/talrifen/java/xapi/util/JarInfo.class");
        final String protocol = classUrl.getProtocol();
        final String host = classUrl.getHost();
        final String file = classUrl.getFile();
        // Looks for the separator that jar URLs place between the archive path and the entry path.
        // A class loaded from a plain directory has none, so only "File not found" is written.
        final int index = file.indexOf(33);
        if (index == -1) {
            writer.write("File not found");
            writer.flush();
            return;
        }
        // Keeps the prefix up to and including the separator and appends the manifest entry path,
        // which gives a URL for the manifest inside the same archive.
        final URL manifestUrl = new URL(protocol, host, file.substring(0, index + 1) + "/META-INF/MANIFEST.MF");
        // The stream is opened outside the try, so a failure here propagates as IOException and
        // nothing needs closing.
        final InputStream in = manifestUrl.openStream();
        final Reader reader = new InputStreamReader(in);
        try {
            final char[] cbuf = new char[1024];
            int length;
            while ((length = reader.read(cbuf)) != -1) {
                writer.write(cbuf, 0, length);
            }
            writer.flush();
        }
        finally {
            try {
                reader.close();
            }
            catch (final IOException e) {
                System.out.println(e.getMessage());
            }
            try {
                in.close();
            }
            catch (final IOException e) {
                System.out.println(e.getMessage());
            }
        }
    }
    
    private void infoLicense(final Writer writer) throws IOException {
        try {
            // The log messages are written on both paths, after getInstance returns or throws, and
            // before the license or exception text.
            final License license = License.getInstance(0);
            this.writeLogs(writer, LicenseLoader.messages);
            this.writeLicense(writer, license);
        }
        catch (final InvalidLicenseException e) {
            this.writeLogs(writer, LicenseLoader.messages);
            this.writeThrowable(writer, e);
        }
    }
    
    /**
     * Writes nothing, not even the header, when the list is empty; otherwise it writes one message
     * per line followed by a blank line.
     */
    private void writeLogs(final Writer writer, final List messages) throws IOException {
        final int count = messages.size();
        if (count > 0) {
            final String lineSeparator = System.getProperty("line.separator");
            writer.write("--- Log ---");
            writer.write(lineSeparator);
            for (int i = 0; i < count; ++i) {
                writer.write(messages.get(i).toString());
                writer.write(lineSeparator);
            }
            writer.write(lineSeparator);
        }
    }
    
    private void writeLicense(final Writer writer, final License license) throws IOException {
        final String lineSeparator = System.getProperty("line.separator");
        writer.write("--- License ---");
        writer.write(lineSeparator);
        // Each key is printed even when the license lacks it, with an empty value, so the section
        // always lists the same ten lines.
        for (final String feature : new String[] { "product.name", "product.version", "product.function", "customer.name", "server.cpuCoreCount", "server.ipAddress", "date.activation", "date.term", "date.term.unit", "customer.targetPlatform" }) {
            String value = license.getFeature(feature);
            if (value == null) {
                value = "";
            }
            writer.write(feature);
            writer.write(": ");
            writer.write(value);
            writer.write(lineSeparator);
        }
        // The expiry line is added only for the one product name matched here.
        if ("talrifen platform".equals(license.getProductName()) && !license.isValidTime()) {
            writer.write(lineSeparator);
            writer.write("License has expired");
        }
    }
    
    private void writeThrowable(final Writer writer, final Throwable t) throws IOException {
        final String lineSeparator = System.getProperty("line.separator");
        writer.write("--- Exception ---");
        writer.write(lineSeparator);
        writer.write(this.toString(t));
    }
    
    /**
     * Throwable is caught, so linkage errors count as missing too, not just
     * ClassNotFoundException; the message goes to standard output.
     */
    private boolean checkClasspath() {
        try {
            Class.forName("org.apache.commons.logging.LogFactory");
            return true;
        }
        catch (final Throwable e) {
            System.out.println(e.getMessage());
            return false;
        }
    }
    
    private void infoClasspath(final Writer writer) throws IOException {
        final String lineSeparator = System.getProperty("line.separator");
        writer.write("--- Log ---");
        writer.write(lineSeparator);
        writer.write("Apache Commons Logging not found.");
    }
    
    /**
     * Only the exception message is recorded, not the stack trace; a null message prints as
     * "null".
     */
    private String toString(final Throwable t) throws IOException {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        pw.println(t.getMessage());
        pw.close();
        sw.close();
        return sw.toString();
    }
    
    public static void main(final String[] args) throws IOException {
        new JarInfo().info(System.out);
    }
}
