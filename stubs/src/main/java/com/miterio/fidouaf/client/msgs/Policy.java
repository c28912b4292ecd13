// Stands in for the maker's FIDO UAF SDK, which is not served: a plain data holder with the members the app uses.
package com.miterio.fidouaf.client.msgs;

import java.util.List;

/** A server's policy: any accepted entry (all of whose criteria hold) will do, unless disallowed. */
public class Policy {
    public List<List<MatchCriteria>> accepted;
    public List<MatchCriteria> disallowed;
}
