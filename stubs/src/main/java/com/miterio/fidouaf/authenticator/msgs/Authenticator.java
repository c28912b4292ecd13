// Stands in for the maker's FIDO UAF SDK, which is not served: a plain data holder with the members the app uses.
package com.miterio.fidouaf.authenticator.msgs;

/** What an authenticator says about itself. */
public class Authenticator {
    public String aaid;
    public String title;
    public String description;
    /** Data URL of the icon, or null. */
    public String icon;
}
