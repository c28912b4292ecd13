// Stands in for the maker's FIDO UAF SDK, which is not served: a plain data holder with the members the app uses.
package com.miterio.fidouaf.sdk;

public class AvailableAuthenticator {
    public String aaid;
    public String name;
    public String description;
    public String icon;
}
