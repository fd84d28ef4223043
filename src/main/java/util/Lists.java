package util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Lists {
    /**
     * A new list holding the given elements in order.
     */
    public static List<String> listOf(String[] elements) {
        return new ArrayList<>(Arrays.asList(elements));
    }
}
