/*
 * Runs one scenario on MultiBufferDocument with both JSON and CBOR path and cell types. It inserts
 * three top-level fields, selects paths inside an object and an array, replaces one field, and
 * selects again. Paths and cells come from PathFactory and CellFactory given the class objects,
 * and values are encoded and decoded through one shared IMDBEncodeDecoder.
 */
package com.jalrolix.imdb.newcache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jalrolix.imdb.cache.element.Path;
import com.jalrolix.imdb.newcache.data.CBORCell;
import com.jalrolix.imdb.newcache.data.Cell;
import com.jalrolix.imdb.newcache.data.CellFactory;
import com.jalrolix.imdb.newcache.data.JsonCell;
import com.jalrolix.imdb.newcache.data.MultiBufferDocument;
import com.jalrolix.imdb.newcache.querylanguage.CBORPath;
import com.jalrolix.imdb.newcache.querylanguage.JsonPath;
import com.jalrolix.imdb.newcache.querylanguage.PathFactory;
import com.jalrolix.imdb.util.IMDBEncodeDecoder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MultiBufferDocumentTest {
    /**
     * The encoder is fetched once through getInstance and used to build and to read every cell.
     */
    private static final IMDBEncodeDecoder CODER = IMDBEncodeDecoder.getInstance();

    @Test
    void jsonDocumentSelectsNestedPathsAndShowsUpdate() {
        // The document is an empty anonymous subclass given the same class objects that
        // checkDocument uses, so its paths and cells match the document's types.
        checkDocument(new MultiBufferDocument<JsonPath, JsonCell>(JsonPath.class, JsonCell.class) {
        }, JsonPath.class, JsonCell.class);
    }

    @Test
    void cborDocumentSelectsNestedPathsAndShowsUpdate() {
        checkDocument(new MultiBufferDocument<CBORPath, CBORCell>(CBORPath.class, CBORCell.class) {
        }, CBORPath.class, CBORCell.class);
    }

    private <P extends Path, C extends Cell> void checkDocument(MultiBufferDocument<P, C> document, Class<P> pathType, Class<C> cellType) {
        Map<Path, Cell> data = new HashMap<>();
        // field2 holds a plain encoded string, field3 a JSON object with a nested array, and
        // field4 a JSON array.
        data.put(PathFactory.construct(pathType, "field2"), CellFactory.construct(cellType, CODER.encodeString("Hello")));
        data.put(PathFactory.construct(pathType, "field3"), CellFactory.construct(cellType,
                CODER.encodeJsonString("{\"title\":\"General Manager\",\"experiences\":[{\"company\":\"Example Corp\"}]}")));
        data.put(PathFactory.construct(pathType, "field4"), CellFactory.construct(cellType,
                CODER.encodeJsonString("[\"What\",\"Is\",\"This\"]")));
        document.insert(data);

        // Expected results: field3.title gives "General Manager", experiences[0].company gives
        // "Example Corp", and field4[1] gives "Is", as indexes count from zero.
        List<Path> paths = Arrays.asList(PathFactory.construct(pathType, "field3.title"),
                PathFactory.construct(pathType, "field3.experiences[0].company"),
                PathFactory.construct(pathType, "field4[1]"));
        // The result map is read with the same Path objects that were passed in.
        Map<Path, Cell> selected = document.select(paths);
        assertEquals("General Manager", CODER.decodeString(selected.get(paths.get(0)).getData()));
        assertEquals("Example Corp", CODER.decodeString(selected.get(paths.get(1)).getData()));
        assertEquals("Is", CODER.decodeString(selected.get(paths.get(2)).getData()));

        Map<Path, Cell> update = new HashMap<>();
        // Replaces the whole of field4 with ["A","B"], so field4[1] now reads "B".
        update.put(PathFactory.construct(pathType, "field4"), CellFactory.construct(cellType,
                CODER.encodeJsonString("[\"A\",\"B\"]")));
        document.update(update);
        Path field4 = PathFactory.construct(pathType, "field4[1]");
        Path field2 = PathFactory.construct(pathType, "field2");
        Map<Path, Cell> afterUpdate = document.select(Arrays.asList(field4, field2));
        assertEquals("B", CODER.decodeString(afterUpdate.get(field4).getData()));
        // field2 is unchanged by the update of another field.
        assertEquals("Hello", CODER.decodeString(afterUpdate.get(field2).getData()));
    }
}
