/*
 * Serves one fixed text fragment under one exact identifier, read in full from a URL as UTF-8 when
 * the object is built. The constructor copies the stream into a char array in 8192-char chunks and
 * closes the stream even when reading fails. On an IOException the error is logged and the
 * fragment stays empty. Later calls return that array without opening the URL again.
 */
package net.galbenia.ajax.internal.resource;

import java.io.BufferedReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ResourceFragmentProviderImpl implements IResourceFragmentProvider
{

    private static final String UTF_8 = "utf-8";
    private static Log logger = LogFactory.getLog(ResourceFragmentProviderImpl.class);

    private String id = null;
    // Stays empty when the resource cannot be read.
    private char[] value = new char[0];

    public ResourceFragmentProviderImpl(String id, URL resource)
    {
        this.id = id;
        InputStream is = null;

        try
        {
            is = resource.openStream();
            BufferedReader r = new BufferedReader(new InputStreamReader(is, UTF_8));
            CharArrayWriter w = new CharArrayWriter();
            char[] buffer = new char[8192];
            int charsRead = r.read(buffer);
            while (charsRead != -1)
            {
                w.write(buffer, 0, charsRead);
                charsRead = r.read(buffer);
            }
            value = w.toCharArray();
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
    }

    /**
     * Returning 0 leaves the freshness decision to the servlet, which raises any value below its
     * own startup time up to that time.
     */
    public long getLastModified()
    {
        // Always the same value.
        return 0;
    }

    /**
     * Matches only an identifier equal to the one given at construction; there is no pattern or
     * prefix matching.
     */
    public boolean handleResourceFragment(String id)
    {
        if (this.id.equals(id))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns the internal array itself, so every caller shares the one buffer filled by the
     * constructor.
     */
    public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response)
    {
        return value;
    }
}
