/*
 * Keeps the reactors' cluster views in step with the servers by polling seed hosts. The
 * constructor blocks on a first full update. That update fetches cluster info from the first seed
 * that answers, hands hosts, leader and replication factor to the reactor manager, and then arms a
 * timer. Later polls ask the seeds, in order, only for their current index and term, and run a
 * full update when either has moved past the stored pair. Each full update replaces the seed list
 * with the returned hosts. The poll paths end by scheduling the next poll while polling is
 * enabled.
 */
package com.jalrolix.imdb.cluster;

import com.jalrolix.common.timer.Task;
import com.jalrolix.common.timer.Timer;
import com.jalrolix.imdb.ErrorCode;
import com.jalrolix.imdb.common.ClientException;
import com.jalrolix.imdb.common.Configuration;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.common.Pair;
import com.jalrolix.imdb.core.Node;
import com.jalrolix.imdb.core.ReactorManager;
import com.jalrolix.imdb.core.SingleReactorRequest;
import com.jalrolix.imdb.request.ClusterInfoMessage;
import com.jalrolix.imdb.request.ClusterResponse;
import com.jalrolix.imdb.request.ClusterTermMessage;
import com.jalrolix.imdb.request.XDRInfoMessage;
import com.jalrolix.imdb.request.XDRResponse;

import io.trane.future.Future;
import io.trane.future.Tailrec;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.pmw.tinylog.Logger;

public class ClusterTask implements Task, Runnable, Closeable {

  private enum ClusterState {
    PENDING,
    READY
  }

  /**
   * PENDING makes the next run do a full update instead of a term check.
   */
  private volatile ClusterState clusterState = ClusterState.PENDING;
  private volatile int replicationFactor;
  private final ReactorManager reactors;
  private volatile boolean enablePolling;

  private volatile Host[] seeds;
  private volatile Host[][] secondaryHosts;

  private final Timer rescheduleTimer;
  private final Random random;
  /**
   * Index and term from the last full update. Setting either to -1 makes a reply at or above zero
   * look newer, which forces a full update.
   */
  private long currentIndex;
  private long currentTerm;
  private int reactorID;
  private int currentSecondaryHostIndex;

  private Host[] getSecondaryHost(int i) {
    return secondaryHosts[i];
  }

  public ClusterTask(ReactorManager reactors, Host[] seeds, boolean enablePolling) {
    this.reactors = reactors;
    this.seeds = seeds;
    this.enablePolling = enablePolling;
    this.reactorID = 0;

    rescheduleTimer = reactors.getReactor(reactorID).newTimer();

    currentIndex = 0;
    currentTerm = 0;
    random = new Random();

    // Init cluster info
    try {
      // Waits up to the cluster timeout for the first update and node refresh. On failure it
      // throws CLOSED_ERROR only when polling is off; with polling on, the timer makes further
      // attempts.
      doUpdateCluster()
        .flatMap(aVoidFuture -> refresh())
        .get(Duration.ofMillis(Configuration.CLUSTER_TIMEOUT_MILLISECONDS));
      Logger.error("DONE INIT CLUSTER TASK!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
    } catch (Exception e) {
      Logger.debug(e);
      if (!enablePolling) {
        throw new ClientException(ErrorCode.CLOSED_ERROR);
      }
    } finally {
      // Runs even when the catch throws, but schedulePolling does nothing with polling off, so no
      // timer is armed then.
      schedulePolling();
    }
  }

  private void schedulePolling() {
    if (enablePolling) {
      this.reactors.getReactor(reactorID).execute(this::doSchedule);
    }
  }

  private void doSchedule() {
    rescheduleTimer.rescheduleTimeout(Configuration.CLUSTER_POLLING_DELAY_MILLISECONDS, TimeUnit.MILLISECONDS, this);
  }

  @Override
  public void run() {
    if (isReady()) {
      getTermValue(Arrays.stream(seeds).iterator())
          .onSuccess((Pair<Long, Long> term) -> {
        // The first value is compared with the stored index and the second with the stored term;
        // the poll is just rescheduled only when neither has moved. With 5 and 2 stored, a reply
        // of (5, 2) reschedules, while (6, 2) runs a full update and reschedules when it finishes.
        if (term.getFirst() <= currentIndex && term.getSecond() <= currentTerm) {
          schedulePolling();
        } else {
          scheduleFuturePolling(doUpdateCluster());
        }
      }).flatMap(aLong -> refresh()
          .voided()
          .rescue(throwable -> Future.VOID)
      ).onFailure(throwable -> {
        // Refresh errors are rescued above, so a failure here comes from the term check after
        // every seed has failed.
        if (isExistSecondaryHost()) {
          trySwitchToSecondaryHost();
        } else {
          // Dropping to PENDING makes the next run fetch full cluster info.
          clusterState = ClusterState.PENDING;
          schedulePolling();
        }
      });

    } else {
      this.scheduleFuturePolling(doUpdateCluster());
    }
  }

  private boolean isExistSecondaryHost() {
    return false;
  }

  private void trySwitchToSecondaryHost() {
    // Moves to the next secondary host group and sets index and term to -1, so the immediate rerun
    // treats any reply as new.
    this.seeds = getSecondaryHost(currentSecondaryHostIndex);
    this.currentSecondaryHostIndex++;
    this.currentIndex = -1;
    this.currentTerm = -1;
    this.run();
  }

  Cluster getNextCluster() {
    // Round-robin over reactors, e.g. with 4 reactors id 3 becomes 0; the new id also decides
    // where schedulePolling submits work.
    this.reactorID = (this.reactorID + 1) % this.reactors.size();
    return this.reactors.getCluster(this.reactorID);
  }

  @Override
  public void run(Timer timer) {
    // Timer expiry does no polling itself; it passes this task to the reactor manager.
    this.reactors.isolateClusterTask(this);
  }

  public boolean isReady() {
    return this.clusterState == ClusterState.READY;
  }

  private void scheduleFuturePolling(Future f) {
    // ensure runs on success and on failure alike, so a failed update still schedules the next
    // poll.
    f.ensure(this::schedulePolling);
  }

  public int getReplicationFactor() {
    return replicationFactor;
  }

  public int getClusterSize() {
    return seeds.length;
  }

  private Future<Void> doUpdateCluster() {

    // Holds the cluster-info future and, when DR checks are on, the secondary-host future, which
    // are joined into one result at the end.
    List<Future<Void>> clusterInfoAndSecondaryHost = new ArrayList<>();
    try {
      clusterInfoAndSecondaryHost.add(getClusterInfo(Arrays.stream(seeds).iterator())
              .flatMap((ClusterResponse clusterResponse) -> {
                // The reactors get the new topology before the stored index and term change. Seeds
                // become the returned hosts, so later polls ask current members.
                this.reactors.updateCluster(clusterResponse.getHosts(),
                        clusterResponse.getLeader(),
                        clusterResponse.getReplication());
                clusterState = ClusterState.READY;
                currentIndex = clusterResponse.getIndex();
                currentTerm = clusterResponse.getTerm();
                replicationFactor = clusterResponse.getReplication();
                seeds = clusterResponse.getHosts();
                Logger.debug("Cluster has changed. Hosts: {}, Leader: {}, ReplicationFactor: {}",
                        Arrays.asList(clusterResponse.getHosts()), clusterResponse.getLeader(), clusterResponse.getReplication());
                return Future.VOID;
              }).flatMap((Void aVoid) -> {
                clusterState = ClusterState.READY;
                return Future.VOID;
              }).rescue(throwable -> {
                throwable.printStackTrace();
                clusterState = ClusterState.PENDING;
                return Future.exception(throwable);
              }).flatMap(clusterResponse -> refresh().voided()
                      .rescue(throwable -> Future.VOID))
      );

      if (Configuration.CHECK_DR_IN_CLUSTER_TASK) {
        clusterInfoAndSecondaryHost.add(updateSecondaryHosts());
      }
      return Future.collect(clusterInfoAndSecondaryHost).voided();
    } catch (Exception e) {
      // Failures thrown while building the futures, not from them, also mark PENDING but return a
      // completed future, so callers still reschedule.
      clusterState = ClusterState.PENDING;
      return Future.VOID;
    }
  }

  private Future<Void> updateSecondaryHosts() throws Exception {
    return getXDRInfo(Arrays.stream(seeds).iterator()).onSuccess(
            xdrResponse -> {
              this.secondaryHosts = xdrResponse.getSecondaryHosts();
              this.currentSecondaryHostIndex = 0;
            }
    ).voided();
  }

  private Future<ClusterResponse> getClusterInfo(Host host) {
    ClusterInfoMessage message = new ClusterInfoMessage(host);
    SingleReactorRequest<ClusterResponse> request = new SingleReactorRequest<>(reactors.acquireToken(), message, Configuration.CLUSTER_TIMEOUT_MILLISECONDS);
    return request.send();
  }

  private Future<XDRResponse> getXDRInfo(Host host) {
    XDRInfoMessage message = new XDRInfoMessage(host);
    SingleReactorRequest<XDRResponse> request = new SingleReactorRequest<>(reactors.acquireToken(), message, Configuration.CLUSTER_TIMEOUT_MILLISECONDS);
    return request.send();
  }

  private Future<XDRResponse> getXDRInfo(Iterator<Host> nodeIterator) {
    if (!nodeIterator.hasNext()) {
      return Future.exception(new NullPointerException());
    }

    return Tailrec.apply(() -> getXDRInfo(nodeIterator.next()))
            .rescue(throwable -> nodeIterator.hasNext() ?
                    /* Try get XDR info in other node */
                    getXDRInfo(nodeIterator) : Future.exception(throwable));
  }

  /**
   * Tries hosts in order, moving to the next after each failure and passing on the last host's
   * error; an empty iterator fails at once with NullPointerException.
   */
  private Future<ClusterResponse> getClusterInfo(Iterator<Host> nodeIterator) {
    if (!nodeIterator.hasNext()) {
      return Future.exception(new NullPointerException());
    }

    return Tailrec.apply(() -> getClusterInfo(nodeIterator.next()))
        .rescue(throwable -> nodeIterator.hasNext() ?
            /* Try get cluster info in other node */
            getClusterInfo(nodeIterator) : Future.exception(throwable));
  }

  private Future<Pair<Long, Long>> getTermValue(Host host) {
    ClusterTermMessage message = new ClusterTermMessage(host);
    SingleReactorRequest<Pair<Long, Long>> request = new SingleReactorRequest<>(reactors.acquireToken(), message, Configuration.CLUSTER_TIMEOUT_MILLISECONDS);
    return request.send();
  }

  /**
   * Each seed that fails while others remain is marked pending before the next one is tried, and
   * the known index is reset so that the next answer brings a full update, which adds the seed
   * back while it is still a member. The last seed's failure is returned without marking it.
   */
  private Future<Pair<Long, Long>> getTermValue(Iterator<Host> nodeIterator) {
    if (!nodeIterator.hasNext()) {
      return Future.exception(new NullPointerException());
    }

    // Taken outside the retried call so the rescue knows which seed failed.
    Host host = nodeIterator.next();
    return Tailrec.apply(() -> getTermValue(host))
        .rescue(throwable -> {
          if (nodeIterator.hasNext()) {
            this.reactors.setClusterPending(host);
            this.currentIndex = -1;

            return getTermValue(nodeIterator);
          }
          return Future.exception(throwable);
        });
  }

  @Override
  public void close() throws IOException {
    // Cleared before the timer is cancelled, so any in-flight future whose ensure calls
    // schedulePolling finds polling off and arms nothing.
    this.enablePolling = false;
    this.rescheduleTimer.cancel();
  }

  private Future<List<Void>> refresh() {
    // With security on, refreshes every node of every reactor's cluster and joins the results;
    // otherwise it returns one completed future.
    if (Configuration.SECURITY) {
      Logger.trace("TRY TO REFRESH CLUSTER - CLUSTER STATE = {}!!! NODES = {}", clusterState, getNodeList());
      List<Future<Void>>  futureList = new ArrayList<Future<Void>>(){{
        getNodeList().forEach(node -> add(node.refresh()));
      }};

      return Future.collect(futureList);
    } else {
      return Future.collect(new ArrayList<Future<Void>>(){{
        add(Future.VOID);
      }});
    }
  }

  private List<Node> getNodeList() {
    // Collects nodes from each reactor's cluster; since each cluster opens its own Node per host,
    // a host appears once for each cluster holding it.
    List<Node> nodeList = new CopyOnWriteArrayList<>();
    Logger.trace("getNodeList reactors.getClusters().size() = {}", reactors.getClusters().size());
    for(Cluster cluster : reactors.getClusters()){
      if (cluster.getAllNodes().size() == 0) {
        Logger.trace("cluster.getAllNodes size {}", cluster.getAllNodes().size());
      }
      nodeList.addAll(cluster.getAllNodes());
    }
    return nodeList;
  }
}
