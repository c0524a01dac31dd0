package org.mule.weave.extension.plugin.maven.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.Predicate;

public class FilterUtils {

    private FilterUtils() {
    }

    /**
     * A stateful predicate that accepts the first element seen for each key and rejects the later
     * ones. Use a new predicate per stream.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, ?> keyExtractor) {
        final Set<Object> seen = ConcurrentHashMap.newKeySet();
        return t -> seen.add(keyExtractor.apply(t));
    }
}
