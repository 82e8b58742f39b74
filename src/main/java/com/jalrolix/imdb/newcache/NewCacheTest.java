/*
 * Runs two console smoke tests of MultiBufferDocument, one with JSON path and cell types and one
 * with CBOR types. Each test inserts four top-level fields and selects eight paths, including
 * nested object keys and array positions. It then overwrites two fields with a plain string,
 * selects the same eight paths again and prints both results. IMDBEncodeDecoder builds the values,
 * CellFactory wraps them and PathFactory creates the paths, so the document only receives Path and
 * Cell objects. The two tests share no state, and each builds its own document.
 */
package com.jalrolix.imdb.newcache;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewCacheTest {

  /**
   * Runs the JSON test and then the CBOR test in order; an exception in the first keeps the second
   * from running.
   */
  public static void main(String[] args) {
    NewCacheTest.testJson();
    NewCacheTest.testCBOR();
  }

  public static void testJson() {
    System.out.println(
        "===========================================Test JSON===========================================");
    // The empty braces create an anonymous subclass, which keeps the JsonPath and JsonCell type
    // arguments in its class metadata, while the Class arguments hand the same types to the
    // constructor.
    MultiBufferDocument<JsonPath, JsonCell> document = new MultiBufferDocument<JsonPath, JsonCell>(
        JsonPath.class, JsonCell.class) {
    };

    // Double-brace initialization: an anonymous HashMap subclass whose instance initializer puts
    // four path-to-cell pairs before insert receives the map.
    document.insert(new HashMap<Path, Cell>() {
      {
        // A long scalar; 4234234 would fit in an int, but it goes through the long encoder.
        put(PathFactory.construct(JsonPath.class, "field1"),
            CellFactory.construct(JsonCell.class,
                IMDBEncodeDecoder.getInstance().encodeLong(4234234L)));
        // A string scalar. field2 is not part of the later update, so comparing its two printed
        // values shows whether update touches fields it was not given.
        put(PathFactory.construct(JsonPath.class, "field2"),
            CellFactory.construct(JsonCell.class,
                IMDBEncodeDecoder.getInstance().encodeString("Hello")));
        // A nested JSON object holding an array of objects, each with its own array. The salary
        // 9999999999 exceeds the int maximum of 2147483647, so the parsed number needs a 64-bit or
        // wider type.
        put(PathFactory.construct(JsonPath.class, "field3"),
            CellFactory.construct(JsonCell.class,
                IMDBEncodeDecoder.getInstance().encodeJsonString(
                    "{\n"
                        + "  \"name\": \"Jane Example\",\n"
                        + "  \"phone\": \"+00 00 000 0000\",\n"
                        + "  \"title\": \"General Manager\",\n"
                        + "  \"experiences\": [\n"
                        + "    {\n"
                        + "      \"company\": \"Example Corp\",\n"
                        + "      \"title\": \"Software Developer\",\n"
                        + "      \"timeStart\": \"2014=04=21\",\n"
                        + "      \"timeEnd\": \"2017=12=31\",\n"
                        + "      \"projects\": [\n"
                        + "        \"vMTS\",\n"
                        + "        \"vGeoLocation\",\n"
                        + "        \"vIMDB\"\n"
                        + "      ]\n"
                        + "    },\n"
                        + "    {\n"
                        + "      \"company\": \"Example Corp\",\n"
                        + "      \"title\": \"Project Manager\",\n"
                        + "      \"timeStart\": \"2018=01=01\",\n"
                        + "      \"timeEnd\": \"2019=12=31\",\n"
                        + "      \"projects\": [\n"
                        + "        \"vIMDB\"\n"
                        + "      ]\n"
                        + "    }\n"
                        + "  ],\n"
                        + "  \"company\": \"Global Mighty Billionaire\",\n"
                        + "  \"salary\": 9999999999,\n"
                        + "  \"interest\": [\n"
                        + "    \"Football\",\n"
                        + "    \"Basketbal\",\n"
                        + "    \"Money\",\n"
                        + "    \"WOW, Need to think more\"\n"
                        + "  ]\n"
                        + "\n"
                        + "}"
                )));
        // A top-level array that mixes five strings with one object, read later through the
        // positional path field4[1].
        put(PathFactory.construct(JsonPath.class, "field4"),
            CellFactory.construct(JsonCell.class,
                IMDBEncodeDecoder.getInstance().encodeJsonString(
                    "[\n"
                        + "  \"What\",\n"
                        + "  \"Is\",\n"
                        + "  \"This\",\n"
                        + "  \"I\",\n"
                        + "  \"don't\",\n"
                        + "  {\n"
                        + "    \"know\": \"really\",\n"
                        + "    \"ok\": 5\n"
                        + "  }\n"
                        + "]"
                )));
      }
    });

    // Eight paths: the four whole fields, then three paths into field3 and one into field4.
    List<Path> selectPathList = new ArrayList<Path>() {
      {
        add(PathFactory.construct(JsonPath.class, "field1"));
        add(PathFactory.construct(JsonPath.class, "field2"));
        add(PathFactory.construct(JsonPath.class, "field3"));
        add(PathFactory.construct(JsonPath.class, "field4"));

        // A dotted segment steps into an object key, here the title member of the field3 object.
        add(PathFactory.construct(JsonPath.class, "field3.title"));
        // Targets the whole experiences array rather than one of its elements.
        add(PathFactory.construct(JsonPath.class, "field3.experiences"));
        // Combines a position and a key: element [0] of experiences, then that element's company
        // member.
        add(PathFactory.construct(JsonPath.class, "field3.experiences[0].company"));
        // A bracketed position applied directly to a top-level field that holds an array.
        add(PathFactory.construct(JsonPath.class, "field4[1]"));
      }
    };
    // Entries print in the returned map's iteration order, which the Map interface does not tie to
    // the order of the request list.
    Map<Path, Cell> pathCellMap = document.select(selectPathList);

    System.out.println("SELECT:");
    for (Map.Entry<Path, Cell> entry : pathCellMap.entrySet()) {
      // Readable output depends on the toString of each Path and Cell implementation.
      System.out.println("Path: " + entry.getKey().toString() + ", Cell: " + entry.getValue().toString());
      System.out.println();
    }

    // The new cells are both strings, where field1 held a long and field3 held a nested object.
    Map<Path, Cell> dataToUpdate = new HashMap<Path, Cell>() {
      {
        put(PathFactory.construct(JsonPath.class, "field1"),
            CellFactory.construct(JsonCell.class,
                IMDBEncodeDecoder.getInstance().encodeString("Hello")));
        put(PathFactory.construct(JsonPath.class, "field3"),
            CellFactory.construct(JsonCell.class,
                IMDBEncodeDecoder.getInstance().encodeString("Hello")));
      }
    };
    // field2 and field4 are absent from this map, so the second select shows whether update leaves
    // other fields as they were.
    document.update(dataToUpdate);

    System.out.println(
        "-------------------------------------------UPDATED-------------------------------------------");
    // Same eight paths as before; the three paths under field3 now point below a value that the
    // update map gave as a plain string.
    List<Path> selectPathList1 = new ArrayList<Path>() {
      {
        add(PathFactory.construct(JsonPath.class, "field1"));
        add(PathFactory.construct(JsonPath.class, "field2"));
        add(PathFactory.construct(JsonPath.class, "field3"));
        add(PathFactory.construct(JsonPath.class, "field4"));

        add(PathFactory.construct(JsonPath.class, "field3.title"));
        add(PathFactory.construct(JsonPath.class, "field3.experiences"));
        add(PathFactory.construct(JsonPath.class, "field3.experiences[0].company"));
        add(PathFactory.construct(JsonPath.class, "field4[1]"));
      }
    };
    // A second select after the update, printed the same way so both outputs can be compared.
    Map<Path, Cell> pathCellMap1 = document.select(selectPathList1);

    System.out.println("SELECT:");
    for (Map.Entry<Path, Cell> entry : pathCellMap1.entrySet()) {
      System.out.println("Path: " + entry.getKey().toString() + ", Cell: " + entry.getValue().toString());
      System.out.println();
    }
  }

  /**
   * Repeats the JSON test step for step with CBORPath and CBORCell, so the two runs differ only in
   * the path and cell classes supplied.
   */
  public static void testCBOR() {
    System.out.println(
        "===========================================Test CBOR===========================================");
    // Again an anonymous subclass, here with CBORPath and CBORCell as type arguments and the
    // matching Class objects.
    MultiBufferDocument<CBORPath, CBORCell> document = new MultiBufferDocument<CBORPath, CBORCell>(
        CBORPath.class, CBORCell.class) {
    };

    // Source values still come from the same IMDBEncodeDecoder calls as the JSON test, including
    // encodeJsonString for the nested values; only the target class given to CellFactory differs.
    document.insert(new HashMap<Path, Cell>() {
      {
        put(PathFactory.construct(CBORPath.class, "field1"),
            CellFactory.construct(CBORCell.class,
                IMDBEncodeDecoder.getInstance().encodeLong(4234234L)));
        put(PathFactory.construct(CBORPath.class, "field2"),
            CellFactory.construct(CBORCell.class,
                IMDBEncodeDecoder.getInstance().encodeString("Hello")));
        // Same nested object as field3 in the JSON test, including the salary beyond the int
        // range.
        put(PathFactory.construct(CBORPath.class, "field3"),
            CellFactory.construct(CBORCell.class,
                IMDBEncodeDecoder.getInstance().encodeJsonString(
                    "{\n"
                        + "  \"name\": \"Jane Example\",\n"
                        + "  \"phone\": \"+00 00 000 0000\",\n"
                        + "  \"title\": \"General Manager\",\n"
                        + "  \"experiences\": [\n"
                        + "    {\n"
                        + "      \"company\": \"Example Corp\",\n"
                        + "      \"title\": \"Software Developer\",\n"
                        + "      \"timeStart\": \"2014=04=21\",\n"
                        + "      \"timeEnd\": \"2017=12=31\",\n"
                        + "      \"projects\": [\n"
                        + "        \"vMTS\",\n"
                        + "        \"vGeoLocation\",\n"
                        + "        \"vIMDB\"\n"
                        + "      ]\n"
                        + "    },\n"
                        + "    {\n"
                        + "      \"company\": \"Example Corp\",\n"
                        + "      \"title\": \"Project Manager\",\n"
                        + "      \"timeStart\": \"2018=01=01\",\n"
                        + "      \"timeEnd\": \"2019=12=31\",\n"
                        + "      \"projects\": [\n"
                        + "        \"vIMDB\"\n"
                        + "      ]\n"
                        + "    }\n"
                        + "  ],\n"
                        + "  \"company\": \"Global Mighty Billionaire\",\n"
                        + "  \"salary\": 9999999999,\n"
                        + "  \"interest\": [\n"
                        + "    \"Football\",\n"
                        + "    \"Basketbal\",\n"
                        + "    \"Money\",\n"
                        + "    \"WOW, Need to think more\"\n"
                        + "  ]\n"
                        + "\n"
                        + "}"
                )));
        // Same mixed array of strings and one object, read later through field4[1].
        put(PathFactory.construct(CBORPath.class, "field4"),
            CellFactory.construct(CBORCell.class,
                IMDBEncodeDecoder.getInstance().encodeJsonString(
                    "[\n"
                        + "  \"What\",\n"
                        + "  \"Is\",\n"
                        + "  \"This\",\n"
                        + "  \"I\",\n"
                        + "  \"don't\",\n"
                        + "  {\n"
                        + "    \"know\": \"really\",\n"
                        + "    \"ok\": 5\n"
                        + "  }\n"
                        + "]"
                )));
      }
    });

    // Identical path strings, built as CBORPath instances by PathFactory.
    List<Path> selectPathList = new ArrayList<Path>() {
      {
        add(PathFactory.construct(CBORPath.class, "field1"));
        add(PathFactory.construct(CBORPath.class, "field2"));
        add(PathFactory.construct(CBORPath.class, "field3"));
        add(PathFactory.construct(CBORPath.class, "field4"));

        add(PathFactory.construct(CBORPath.class, "field3.title"));
        add(PathFactory.construct(CBORPath.class, "field3.experiences"));
        add(PathFactory.construct(CBORPath.class, "field3.experiences[0].company"));
        add(PathFactory.construct(CBORPath.class, "field4[1]"));
      }
    };
    // As in the JSON test, the print order follows the returned map rather than this request list.
    Map<Path, Cell> pathCellMap = document.select(selectPathList);

    System.out.println("SELECT:");
    for (Map.Entry<Path, Cell> entry : pathCellMap.entrySet()) {
      System.out.println("Path: " + entry.getKey().toString() + ", Cell: " + entry.getValue().toString());
      System.out.println();
    }

    // Mirrors the JSON update: field1 and field3 get string cells, while field2 and field4 are
    // left out.
    Map<Path, Cell> dataToUpdate = new HashMap<Path, Cell>() {
      {
        put(PathFactory.construct(CBORPath.class, "field1"),
            CellFactory.construct(CBORCell.class,
                IMDBEncodeDecoder.getInstance().encodeString("Hello")));
        put(PathFactory.construct(CBORPath.class, "field3"),
            CellFactory.construct(CBORCell.class,
                IMDBEncodeDecoder.getInstance().encodeString("Hello")));
      }
    };
    document.update(dataToUpdate);

    System.out.println(
        "-------------------------------------------UPDATED-------------------------------------------");
    // The three field3 sub-paths now reach below a value that the update replaced with a string.
    List<Path> selectPathList1 = new ArrayList<Path>() {
      {
        add(PathFactory.construct(CBORPath.class, "field1"));
        add(PathFactory.construct(CBORPath.class, "field2"));
        add(PathFactory.construct(CBORPath.class, "field3"));
        add(PathFactory.construct(CBORPath.class, "field4"));

        add(PathFactory.construct(CBORPath.class, "field3.title"));
        add(PathFactory.construct(CBORPath.class, "field3.experiences"));
        add(PathFactory.construct(CBORPath.class, "field3.experiences[0].company"));
        add(PathFactory.construct(CBORPath.class, "field4[1]"));
      }
    };
    // Final select; comparing it with the earlier output shows the effect of the update on the
    // CBOR document.
    Map<Path, Cell> pathCellMap1 = document.select(selectPathList1);

    System.out.println("SELECT:");
    for (Map.Entry<Path, Cell> entry : pathCellMap1.entrySet()) {
      System.out.println("Path: " + entry.getKey().toString() + ", Cell: " + entry.getValue().toString());
      System.out.println();
    }
  }
}
