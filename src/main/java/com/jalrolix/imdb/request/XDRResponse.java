/*
 * Holds the secondary host groups passed to the constructor and hands back the same array.
 * toString prints each group on its own line.
 */
package com.jalrolix.imdb.request;

import com.jalrolix.imdb.common.Host;

public class XDRResponse {

    private final Host[][] secondaryHosts;

    public XDRResponse(Host[][] hosts) {
        this.secondaryHosts = hosts;
    }

    public Host[][] getSecondaryHosts() {
        return secondaryHosts;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("XDRResponse{");

        for (int i = 0; i < secondaryHosts.length; i++) {
            // Groups are numbered from 1, so index 0 prints as Secondary[1]. Hosts in a group are
            // appended with no separator between them.
            sb.append("Secondary[" + (i + 1) + "]: ");
            Host[] group = secondaryHosts[i];

            for (int j = 0; j < group.length; j++) {
                sb.append(group[j]);
            }
            sb.append(System.lineSeparator());
        }

        sb.append('}');

        return sb.toString();
    }

}
