/*
 * Serves a text resource built from a template in which each ${id} marks a slot filled by a
 * fragment provider. The constructor parses the template once into an ordered array of providers:
 * literal text pieces alternate with the providers that claim each slot id. It also records the
 * startup time. For each request the servlet finds the newest modification time across those
 * providers and answers 304 when the client's copy is at least that new. Otherwise an optional
 * status handler may take over, or every provider's value is written in order as UTF-8.
 */
package net.galbenia.ajax.internal.resource;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.galbenia.ajax.resource.IResourceLoaderStatusHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Defines an base resource servlet implementation. A resource loader servlet
 * has the following basic form. It is a concatenation of a set of fixed strings
 * and slots for resicing string values specified in arguments.
 */

public class ResourceLoaderServlet extends HttpServlet
{

    private static final String UTF_8 = "utf-8";
    private static final long serialVersionUID = 1L;

    private static Log logger = LogFactory.getLog(ResourceLoaderServlet.class);

    protected String contentType = null;
    protected IResourceFragmentProvider[] fragmentProviders = null;
    protected IResourceLoaderStatusHandler pageStatusHandler = null;
    protected long startupTime = 0;

    /**
     * Parsing happens here, so the providers passed in must already answer handleResourceFragment.
     * The startup time is taken after parsing and later acts as the lowest modification time the
     * servlet reports.
     */
    public ResourceLoaderServlet(URL resource, String contentType, IResourceLoaderStatusHandler pageStatusHandler, IResourceFragmentProvider[] fragmentProviders)
    {
        this.contentType = contentType;
        this.pageStatusHandler = pageStatusHandler;
        this.fragmentProviders = loadFragmentProviders(resource, fragmentProviders);
        startupTime = System.currentTimeMillis();
    }

    public ResourceLoaderServlet()
    {
    }

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException,
            IOException
    {
        long lastModified = 0;
        for (int i = 0; i < fragmentProviders.length; i++)
        {
            if (fragmentProviders[i].getLastModified() > lastModified)
            {
                lastModified = fragmentProviders[i].getLastModified();
            }
        }
        // Providers that report 0 or -1, such as the literal template pieces, fall back to the
        // startup time, so the resource counts as changed once per servlet start.
        if (lastModified < startupTime)
        {
            lastModified = startupTime;
        }
        // getDateHeader returns -1 when the header is absent, which is below any startup time and
        // so never yields a 304.
        long ifModifiedSince = request.getDateHeader("If-Modified-Since");
        if (ifModifiedSince >= lastModified)
        {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }

        // A true result means the handler has already dealt with the response, so nothing more is
        // written.
        if (pageStatusHandler != null)
        {
            if (pageStatusHandler.checkStatus(request, response))
                return;
        }

        response.setContentType(contentType);
        response.setCharacterEncoding(UTF_8);
        // The header carries the current time rather than the computed lastModified. A client that
        // echoes it back later sends a value at or above lastModified, which produces the 304
        // above.
        response.setDateHeader("Last-Modified", System.currentTimeMillis());
        Writer w = response.getWriter();
        for (int i = 0; i < fragmentProviders.length; i++)
        {
            char[] fragmentValue = fragmentProviders[i].getResourceFragmentValue(request, response);
            w.write(fragmentValue);
        }
    }

    /**
     * Reads the template one character at a time. Text outside slots goes into the current literal
     * provider. On ${ that literal is closed, a new one is started, and the characters up to }
     * become the slot id. At } the first passed provider that accepts the id is appended; if none
     * accepts it, the slot produces no output. For the template "${x}" the result is an empty
     * literal, the provider for x and another empty literal. On an IOException only the providers
     * already collected are returned, without the current literal.
     */
    protected IResourceFragmentProvider[] loadFragmentProviders(URL resource, IResourceFragmentProvider... fragmentProviders)
    {
        IResourceFragmentProvider[] fullSet = null;

        List<IResourceFragmentProvider> fragmentProviderList = new ArrayList<IResourceFragmentProvider>();

        InputStream is = null;

        try
        {
            is = resource.openStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(is, UTF_8));
            int c = 0;
            TemplateResourceFragmentProvider fragProvider = new TemplateResourceFragmentProvider();
            boolean inPlaceHolder = false;
            StringBuffer placeHolderId = new StringBuffer();
            while ((c = r.read()) != -1)
            {
                char ch = (char) c;
                switch (ch)
                {
                case '$':
                    // Marking one character lets reset push back the look-ahead when $ is not
                    // followed by {, so a lone $ stays in the literal text and the next character
                    // is read normally.
                    r.mark(1);
                    int next = r.read();
                    if (next == '{')
                    {
                        fragmentProviderList.add(fragProvider);
                        fragProvider = new TemplateResourceFragmentProvider();
                        inPlaceHolder = true;
                    }
                    else
                    {
                        r.reset();
                        fragProvider.addChar(ch);
                    }
                    break;
                case '}':
                    if (inPlaceHolder)
                    {
                        inPlaceHolder = false;
                        // Save the placeholder id and find a provider to fill the fragment.
                        // Save that provider and continue reading the template.
                        for (int i = 0; i < fragmentProviders.length; i++)
                        {
                            if (fragmentProviders[i].handleResourceFragment(placeHolderId.toString()))
                            {
                                fragmentProviderList.add(fragmentProviders[i]);
                                break;
                            }
                        }
                        // A fresh buffer per slot keeps one placeholder's id from running into the
                        // next.
                        placeHolderId = new StringBuffer();
                    }
                    else
                    {
                        fragProvider.addChar(ch);
                    }
                    break;
                default:
                    if (inPlaceHolder)
                    {
                        placeHolderId.append(ch);
                    }
                    else
                    {
                        fragProvider.addChar(ch);
                    }
                }
            }
            // The text after the last slot, possibly empty, is always added as the final literal
            // piece.
            fragmentProviderList.add(fragProvider);
        }
        catch (IOException e)
        {
            logger.error("IOException while reading resource [" + resource + ']', e);
        }
        finally
        {
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                    // ignore
                }
            }
        }

        fullSet = new IResourceFragmentProvider[fragmentProviderList.size()];
        fullSet = fragmentProviderList.toArray(fullSet);
        return fullSet;
    }

    /**
     * Holds one piece of literal template text. It accepts any id and reports 0 as its
     * modification time, so only the providers matched to slots can raise the freshness time above
     * startup.
     */
    public class TemplateResourceFragmentProvider implements IResourceFragmentProvider
    {
        private CharArrayWriter caw = new CharArrayWriter();

        void addChar(char c)
        {
            caw.write(c);
        }

        public long getLastModified()
        {
            return 0;
        }

        public boolean handleResourceFragment(String id)
        {
            return true;
        }

        public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
        {
            return caw.toCharArray();
        }
    }
}
