/*
 * Gives a total order over JSON values, so data held as sets or maps sorts the same way every
 * time. compare dispatches on the runtime class: nulls first, different classes ordered by simple
 * class name, JSONObject and Map values compared as maps, JSONArray and List values by length and
 * then element by element, and anything else by toString. A JSONObject is first turned into a Map
 * with toMap, so both kinds share compareMaps. compareMaps and compareIterable call back into
 * compare, so nested structures are ordered recursively.
 */
package torrotro.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Custom comparator for json objects (JSONObject or JSONArray), giving a consistent order
 * to data that may come as sets or maps. Treats objects and arrays the same way.
 */
public class JsonObjectComparator implements Comparator<Object> {

    @Override
    public int compare(Object o1, Object o2) {
        // A null sorts before any non-null value, and two nulls are equal.
        if (o1 == null || o2 == null) // JSON nulls, as toMap() and toList() give them
            return o1 == o2 ? 0 : (o1 == null ? -1 : 1);
        // For example, Integer against String compares "Integer" with "String", so every integer
        // sorts before every string whatever its value.
        if (!o1.getClass().equals(o2.getClass()))//grouping different objects together
            return o1.getClass().getSimpleName().compareTo(o2.getClass().getSimpleName());
        if (o1 instanceof JSONObject) {
            Map<String, Object> o1Map = ((JSONObject) o1).toMap();
            Map<String, Object> o2Map = ((JSONObject) o2).toMap();
            return compareMaps(o1Map, o2Map);
        } else if (o1 instanceof Map) {
            Map<String, Object> o1Map = (Map<String, Object>) o1;
            Map<String, Object> o2Map = (Map<String, Object>) o2;
            return compareMaps(o1Map, o2Map);
        } else if (o1 instanceof JSONArray) {
            JSONArray array1 = (JSONArray) o1;
            JSONArray array2 = (JSONArray) o2;
            // The shorter array comes first; lengths 2 and 3 give -1.
            if (array1.length() != array2.length())
                return array1.length() - array2.length();
            return compareIterable(array1.iterator(), array2.iterator());
        } else if (o1 instanceof List) {
            List list1 = (List) o1;
            List list2 = (List) o2;
            if (list1.size() != list2.size())
                return list1.size() - list2.size();
            return compareIterable(list1.iterator(), list2.iterator());
        } else
            return o1.toString().compareTo(o2.toString());
    }


    /**
     * Both iterators must have the same length, which callers ensure by checking sizes first;
     * equal pairs are skipped with Objects.equals, and the first unequal pair decides through
     * compare.
     */
    private Integer compareIterable(Iterator o1Iterator, Iterator o2Iterator) {
        while (o1Iterator.hasNext()) {
            Object array1Object = o1Iterator.next();
            Object array2Object = o2Iterator.next();
            if (!Objects.equals(array1Object, array2Object))
                return compare(array1Object, array2Object);
        }
        return 0;
    }

    private int compareMaps(Map<String, Object> o1Map, Map<String, Object> o2Map) {
        if (o1Map.size() != o2Map.size())
            return o1Map.size() - o2Map.size();
        //in case o1,o2 keyset is not equals - comparing the sorted keys of each
        if (!o1Map.keySet().equals(o2Map.keySet())) {
            // With equal sizes but different key sets, the sorted key sequences are compared and
            // the first differing key decides; {a,c} against {a,b} compares "c" with "b" and gives
            // a positive result.
            Iterator<String> o1Keys = o1Map.keySet().stream().sorted().iterator();
            Iterator<String> o2Keys = o2Map.keySet().stream().sorted().iterator();
            return compareIterable(o1Keys, o2Keys);
        }
        // Sorting the keys fixes the order in which values are compared, whatever each map's own
        // iteration order is.
        List<String> sortedKeys = o1Map.keySet().stream().sorted().collect(Collectors.toList());
        for (String key : sortedKeys) {
            int valuesComparison = compare(o1Map.get(key), o2Map.get(key));
            if (valuesComparison != 0)
                return valuesComparison;
        }
        return 0;
    }
}
