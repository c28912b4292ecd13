// Stands in for the maker's FIDO UAF SDK, which is not served: a plain data holder with the members the app uses.
package com.miterio.fidouaf.client.msgs;

import java.util.List;

/** One criterion of a policy: the authenticators (aaid) and, optionally, the keys it names. */
public class MatchCriteria {
    public List<String> aaid;
    public List<String> keyIDs;
}
