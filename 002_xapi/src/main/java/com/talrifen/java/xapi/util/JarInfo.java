package com.talrifen.java.xapi.util;

import com.talrifen.java.xapi.license.A.E;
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

/**
 * Writes the jar's manifest, then either license details or a note that Apache Commons Logging is
 * missing. Everything goes to one writer, which is flushed at the end.
 */
public class JarInfo
{
  public void info(OutputStream out)
    throws IOException
  {
    info(new OutputStreamWriter(out));
  }

  public void info(Writer out)
    throws IOException
  {
    infoManifest(out);
    // License output is attempted only when Commons Logging loads; otherwise only the classpath
    // note follows the manifest.
    if (checkClasspath()) infoLicense(out);
    else infoClasspath(out);
    out.flush();
  }

  private void infoManifest(Writer out)
    throws IOException
  {
    String nl = System.getProperty("line.separator");
    out.write("--- Manifest ---");
    out.write(nl);

    // The class's own resource URL locates its jar. Inside a jar, the file part looks like
    // "file:/lib/x.jar!/com/talrifen/...".
    URL classResource = getClass().getResource("/com/talrifen/java/xapi/util/JarInfo.class");

    String protocol = classResource.getProtocol();
    String host = classResource.getHost();
    String file = classResource.getFile();

    // Without '!' the class came from a directory, not a jar, so there is no manifest to read.
    int index = file.indexOf('!');
    if (index == -1) {
        out.write("File not found");
        out.flush();
        return;
    }
    // Keeps everything up to and including '!', so "file:/lib/x.jar!/com/..." becomes
    // "file:/lib/x.jar!/META-INF/MANIFEST.MF".
    URL manifest = new URL(protocol, host, file.substring(0, index + 1) + "/META-INF/MANIFEST.MF");

    InputStream stream = manifest.openStream();
    Reader reader = new InputStreamReader(stream);
    try {
      char[] buffer = new char[1024];
      for (;;) {
        int n = reader.read(buffer);
        if (n == -1) break;
        out.write(buffer, 0, n);
      }
      out.flush();
    }
    finally {
      try {
        reader.close();
      } catch (IOException ex) {
        System.out.println(ex.getMessage());
      }
      try {
        stream.close();
      } catch (IOException ex) {
        System.out.println(ex.getMessage());
      }
    }
  }

  private void infoLicense(Writer out)
    throws IOException
  {
    try
    {
      License license = License.getInstance(0);
      // Logs are written on both paths, before the license or before the exception.
      writeLogs(out, E.B);
      writeLicense(out, license);
    } catch (InvalidLicenseException ex) {
      writeLogs(out, E.B);
      writeThrowable(out, ex);
    }
  }

  private void writeLogs(Writer out, List logs)
    throws IOException
  {
    int count = logs.size();
    // An empty list writes nothing, not even the header.
    if (count > 0) {
      String nl = System.getProperty("line.separator");
      out.write("--- Log ---");
      out.write(nl);

      for (int i = 0; i < count; i++) {
        out.write(logs.get(i).toString());
        out.write(nl);
      }

      out.write(nl);
    }
  }

  private void writeLicense(Writer out, License license)
    throws IOException
  {
    String nl = System.getProperty("line.separator");
    out.write("--- License ---");
    out.write(nl);

    String[] keys = { "product.name", "product.version", "product.function", "customer.name", "server.cpuCoreCount", "server.ipAddress", "date.activation", "date.term", "date.term.unit", "customer.targetPlatform" };
    String value;
    for (int i = 0; i < keys.length; i++) {
      String key = keys[i];

      value = license.getFeature(key);
      // A missing feature prints as an empty value, so every key always gets a line.
      if (value == null) value = "";

      out.write(key);
      out.write(": ");
      out.write(value);
      out.write(nl);
    }

    // The expiry notice is written only for this product name.
    if ("talrifen platform".equals(license.getProductName()))
    {
      if (!(license.isValidTime())) {
        out.write(nl);
        out.write("License has expired");
      }
    }
  }

  private void writeThrowable(Writer out, Throwable ex)
    throws IOException
  {
    String nl = System.getProperty("line.separator");
    out.write("--- Exception ---");
    out.write(nl);

    out.write(toString(ex));
  }

  private boolean checkClasspath()
  {
    try {
      // Loading by name tests for the library without a compile-time dependency. Any Throwable,
      // including linkage errors, counts as absent.
      Class.forName("org.apache.commons.logging.LogFactory");
      return true;
    }
    catch (Throwable th)
    {
      System.out.println(th.getMessage());
    }
    return false;
  }

  private void infoClasspath(Writer out)
    throws IOException
  {
    String nl = System.getProperty("line.separator");
    out.write("--- Log ---");
    out.write(nl);
    out.write("Apache Commons Logging not found.");
  }

  private String toString(Throwable th)
    throws IOException
  {
    StringWriter out = new StringWriter();
    PrintWriter pout = new PrintWriter(out);
    // Only the message is kept, with no stack trace; a null message prints as "null".
    pout.println(th.getMessage());
    pout.close();
    out.close();
    return out.toString();
  }

  public static void main(String[] args)
    throws IOException
  {
    new JarInfo().info(System.out);
  }
}
