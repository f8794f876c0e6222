package net.galbenia.ajax.internal.resource;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Defines an interface for a resource fragment provider. A resource fragment
 * provider provides a part of a textual resource's value that contributes to a
 * full resoruce value. The way in which a resource fragment's value contributes
 * to / is used in a full resource's value is an implementation detail that
 * should be known by a resoruce fragment's provider and the consumers of that
 * fragment's value.
 */
public interface IResourceFragmentProvider
{

    /**
     * @param id
     *            an identifier of a resource fragment.
     * @return True if this provider can handle resource requests for the
     *         specified identifier, false otherwise. True is return for the
     *         specified identifier does not mean that the provider knows about
     *         that resource identifier; just that it does handle it. This is
     *         usually used to represent a one to many relationship between a
     *         provider to a set of implicit identifiers.
     */
    public boolean handleResourceFragment(String id);

    /**
     * @param request
     *            An HTTP servlet request
     * @param response
     *            An HTTP servlet response
     * @return The value of the resource fragment being maintained by this
     *         provider. This method takes an HTTP servlet request and response
     *         as arguments in case they contain information needed by the
     *         provider to determine the value. Most implementations will simply
     *         return a static value and neither argument is needed.
     */
    public char[] getResourceFragmentValue(HttpServletRequest request, HttpServletResponse response);

    /**
     * @return the last modified time of the resource which is fragment. This
     *         value should be in number of ms since epoch. The return value
     *         will be used to determine whether to inform a client that it
     *         already has a non-stale version of the resource. If the resource
     *         is always the same, or there is no basis for knowing its
     *         freshness, this method can return -1 or 0. This will prevent any
     *         hit to the underlying resoruce. Alternatively it could return the
     *         last time that the server was started.
     */
    public long getLastModified();

}
