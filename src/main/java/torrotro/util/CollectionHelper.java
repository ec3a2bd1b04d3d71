package torrotro.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class CollectionHelper {


    public static boolean isBlank(String s){
        return s==null || s.isBlank();
    }

    /**
     * Convert an array of items to EnumSet of these items
     * @param aClass
     * @param someItems
     * @return
     */
    public static <E extends Enum<E>> Set<E> toSet(Class<E> aClass, E...someItems){
        // The class argument is needed because an empty varargs call gives no element to infer the
        // enum type from; it then yields an empty set. Duplicates collapse.
        EnumSet<E> retVal = EnumSet.noneOf(aClass);
        retVal.addAll(Arrays.asList(someItems));
        return retVal;
    }



    public static <E> List<E> concat(List<? extends  E> first, List <? extends E> second ) {
        // Presized to the combined length so neither addAll has to grow the array.
        ArrayList<E> retVal = new ArrayList<>(first.size()+second.size());
        retVal.addAll(first);
        retVal.addAll(second);
        return retVal;
    }

    public static <E,EE extends  E> List<E> concat(List<? extends  E> first, EE item) {
        ArrayList<E> retVal = new ArrayList<>(first.size()+1);
        retVal.addAll(first);
        retVal.add(item);
        return retVal;
    }

    /**
     * Convert a set into a sorted list
     * @param in
     * @param <T>
     * @return
     */
    public static <T extends Comparable<? super T>> List<T> toOrderedList(Set<T> in){
        List<T> retVal = new ArrayList<>(in.size());
        retVal.addAll(in);
        Collections.sort(retVal);
        return retVal;
    }

    /**
     * returns the rest of a list
     * tail([])=[]  and tail(a:b:c)=b:c
     * @param list
     * @param <E>
     * @return
     */
    public static <E> List<E> tail(List<E> list){
        // The result is a view backed by the given list, so later changes to either show in the
        // other. An empty list gives an immutable empty list.
        return list.isEmpty()? Collections.emptyList() :
        list.subList(1,list.size());
    }

    /**
     * Null items render as "null"; an empty list gives "".
     */
    public static String makeString(List<?> items, String delimiter){
    return items.
        stream().map(itm-> Objects.toString(itm)).collect(Collectors.joining(delimiter));
    }

}
