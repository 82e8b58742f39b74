package com.jalrolix.imdb.request;

import com.jalrolix.imdb.common.Host;

/**
 * Cluster state as one node reports it: its log index and term, the leader, the hosts and the
 * replication factor.
 */
public class ClusterResponse {
    private final int replication;
    private final long index;
    private final long term;
    private final Host leader;
    private final Host[] hosts;

    public ClusterResponse(int replication, long index, long term, Host leader, Host[] hosts, boolean secondary) {
        this.replication = replication;
        this.index = index;
        this.term = term;
        this.leader = leader;
        this.hosts = hosts;
    }

    public int getReplication() {
        return replication;
    }

    public long getIndex() {
        return index;
    }

    public long getTerm() {
        return term;
    }

    public Host getLeader() {
        return leader;
    }

    public Host[] getHosts() {
        return hosts;
    }
}
