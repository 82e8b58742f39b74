import com.jalrolix.imdb.JavaClient;
import com.jalrolix.imdb.common.ClientConfig;
import com.jalrolix.imdb.common.Field;
import com.jalrolix.imdb.common.Host;
import com.jalrolix.imdb.common.Record;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import java.time.Duration;
import java.util.List;

/**
 * The README's example: echo, create a table, insert a record, select it and print it.
 * Arguments: the address of a server node (host:port), then optionally the table and the key.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        Duration wait = Duration.ofSeconds(5);
        JavaClient client = new JavaClient(new ClientConfig(), new Host(args.length > 0 ? args[0] : "127.0.0.1:9876"));
        System.out.println("echo: " + client.echo(12345L).get(wait));

        String table = args.length > 1 ? args[1] : "example";
        client.createTable(table).get(wait);
        IMDBEncodeDecoder coder = IMDBEncodeDecoder.getInstance();
        String key = args.length > 2 ? args[2] : "alice";
        client.insert(table, key, List.of(new Field("name", coder.encodeString("Alice")),
                new Field("age", coder.encodeLong(30)))).get(wait);
        Record record = client.select(table, key).get(wait);
        System.out.println("select: " + record);
        client.close();
    }
}
