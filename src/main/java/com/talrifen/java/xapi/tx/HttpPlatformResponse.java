package com.talrifen.java.xapi.tx;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sends a PlatformResponse through an HttpServletResponse. It sets the HTTP content type and a
 * nosniff header, and takes the servlet Writer or OutputStream only when none was supplied.
 */
public class HttpPlatformResponse
  extends PlatformResponse
{
  private Log log = LogFactory.getLog(HttpPlatformResponse.class);
  
  private HttpServletResponse httpRes;
  
  private boolean isSent;
  
  public HttpPlatformResponse(HttpServletResponse httpRes)
  {
    this(httpRes, (String)null);
  }
  
  public HttpPlatformResponse(HttpServletResponse httpRes, String contentType)
  {
    this(httpRes, contentType, null);
  }
  
  public HttpPlatformResponse(HttpServletResponse httpRes, String contentType, String charset)
  {
    super(contentType, charset);
    this.httpRes = httpRes;
  }
  
  public HttpPlatformResponse(HttpServletResponse httpRes, HttpServletRequest httpReq)
  {
    this(httpRes);
    setCheckLicense(!isLocalRequest(httpReq));
  }
  
  public HttpPlatformResponse(HttpServletResponse httpRes, PlatformRequest req)
  {
    super(req);
    this.httpRes = httpRes;
  }
  
  public HttpPlatformResponse(HttpServletResponse httpRes, Writer out)
  {
    this(httpRes, out, (String)null);
  }
  
  public HttpPlatformResponse(HttpServletResponse httpRes, Writer out, String contentType)
  {
    this(httpRes, out, contentType, null);
  }
  
  public HttpPlatformResponse(HttpServletResponse httpRes, Writer out, String contentType, String charset)
  {
    super(out, contentType, charset);
    this.httpRes = httpRes;
  }
  
  public HttpPlatformResponse(HttpServletResponse httpRes, Writer out, HttpServletRequest httpReq)
  {
    this(httpRes, out);
    setCheckLicense(!isLocalRequest(httpReq));
  }
  
  public HttpPlatformResponse(HttpServletResponse httpRes, Writer out, PlatformRequest req)
  {
    super(out, req);
    this.httpRes = httpRes;
  }
  
  public void sendData()
    throws PlatformException
  {
    // The flag is set before any work, so a call that fails partway still blocks a second attempt.
    if (this.isSent) {
      throw new PlatformException("sendData() has already been called");
    }
    this.isSent = true;
    if (isCurrentVerbose())
    {
      if (this.log.isInfoEnabled()) {
        this.log.info(StringUtils.normalizeSpace(new StringBuffer().append("Sending data to HTTP: ").append(toSimpleString()).toString()));
      }
    }
    else if (this.log.isDebugEnabled()) {
      this.log.debug(StringUtils.normalizeSpace(new StringBuffer().append("Sending data to HTTP: ").append(toSimpleString()).toString()));
    }
    String httpContentType = getHttpContentType();
    String charset = getCurrentCharset();
    if (this.log.isDebugEnabled()) {
      this.log.debug(StringUtils.normalizeSpace(new StringBuffer().append("Sending data: httpContentType=").append(httpContentType).append(", charset=").append(charset).toString()));
    }
    // CR and LF are removed because the charset is appended to the header value unchanged.
    this.httpRes.setContentType(httpContentType.replaceAll("[\\r\\n]", ""));
    this.httpRes.setHeader("X-Content-Type-Options", "nosniff");
    // A stream or writer given to a constructor takes priority. The servlet one is fetched only
    // when neither was given.
    if ((getOutputStream() == null) && (getWriter() == null)) {
      if (isCharStream()) {
        try
        {
          setWriter(this.httpRes.getWriter());
        }
        catch (IOException ex)
        {
          if (this.log.isErrorEnabled()) {
            this.log.error("Could not get HTTP Writer");
          }
          throw new PlatformException("Could not get HTTP Writer", ex);
        }
      } else {
        try
        {
          setOutputStream(this.httpRes.getOutputStream());
        }
        catch (IOException ex)
        {
          if (this.log.isErrorEnabled()) {
            this.log.error("Could not get HTTP OutputStream");
          }
          throw new PlatformException("Could not get HTTP OutputStream", ex);
        }
      }
    }
    // Clears anything the JSP page has already buffered, so the output holds only the serialized
    // data. JspWriter throws if that buffer was already flushed.
    if ((!useOutputStream()) && ((getWriter() instanceof JspWriter))) {
      try
      {
        ((JspWriter)getWriter()).clearBuffer();
      }
      catch (IOException ex)
      {
        if (this.log.isErrorEnabled()) {
          this.log.error("Could not clear JSP Buffer");
        }
        throw new PlatformException("Could not clear JSP Buffer", ex);
      }
    }
    super.sendData();
  }
  
  /**
   * For example, "PlatformXml" with "UTF-8" gives "text/xml; charset=UTF-8".
   */
  String getHttpContentType()
  {
    return PlatformUtils.getHttpContentType(getCurrentContentType(), getCurrentCharset());
  }
  
  private boolean isLocalRequest(HttpServletRequest httpReq)
  {
    if (httpReq == null) {
      return false;
    }
    String serverName = httpReq.getServerName();
    
    return ("localhost".equals(serverName)) || ("127.0.0.1".equals(serverName));
  }
  
  /**
   * Text is written through a Writer only for the XML and HTML types, and only when no protocol
   * types are set. Any protocol type forces the byte stream.
   */
  private boolean isCharStream()
  {
    if (getProtocolTypeCount() == 0)
    {
      String contentType = getCurrentContentType();
      return ("PlatformXml".equals(contentType)) || ("MiXml".equals(contentType)) || ("PlatformHtml".equals(contentType));
    }
    return false;
  }
}
