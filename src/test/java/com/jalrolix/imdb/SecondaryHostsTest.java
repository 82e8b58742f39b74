package com.jalrolix.imdb;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.jalrolix.imdb.cluster.ClusterTask;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.core.ReactorManager;
import com.jalrolix.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.jupiter.api.Tag;
import org.junit.jupiter.api.Test;

/**
 * Runs in its own JVM with check.dr.in.cluster.task=true.
 */
@Tag("dr")
class SecondaryHostsTest {

    /**
     * Takes the declaring class separately from the owner because getDeclaredField only finds
     * fields declared on that exact class; setAccessible lets a private field be read.
     */
    private static Object read(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    void clusterTaskReadsTheSecondaryGroups() throws Exception {
        // The nested list gives two groups of ports: 40001 and 40002 in the first, 50003 in the
        // second. The assertion below expects the same grouping and order back, each port on
        // 127.0.0.1.
        try (StandInServer server = new StandInServer(0, 1, 1, false, 3600, List.of(List.of(40001, 40002), List.of(50003)), false)) {
            JavaClient client = new JavaClient(new ClientConfig(), StandIn.seed(server));
            ClusterTask task = (ClusterTask) read(client.reactors, ReactorManager.class, "clusterTask");
            Host[][] groups = (Host[][]) read(task, ClusterTask.class, "secondaryHosts");
            assertArrayEquals(new Host[][]{
                    {new Host("127.0.0.1", 40001), new Host("127.0.0.1", 40002)},
                    {new Host("127.0.0.1", 50003)}}, groups);
            // The client is closed here, before the try block closes the server on exit.
            client.close();
        }
    }
}
