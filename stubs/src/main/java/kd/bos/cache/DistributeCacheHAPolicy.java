// Stand-in for the host platform: the availability policy of a distributed cache (not needed by
// the in-memory stand-in).
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean failover, boolean readFromReplica) {
    }
}
