/*
 * Takes a snapshot of stored preferences limited to a key set; a null set keeps every entry. The
 * result is a new insertion-ordered map in which each Set value is replaced by a set built with
 * toSet, so changing a returned set leaves the stored one untouched.
 */
package app.prefs;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class PreferenceFilter
{
    private final SharedPreferences prefs;
    private final Set             keys;

    public PreferenceFilter(SharedPreferences prefs, Set keys)
    {
        // prefs must be non-null or this throws, while keys may be null.
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        this.prefs = prefs;
        this.keys  = keys;
    }

    public final Map getFilteredEntries()
    {
        // get all entries
        Map<String, ?> entries = prefs.getAll();

        // filter the entries
        Intrinsics.checkNotNullExpressionValue(entries, "prefs.all");
        Map<String, Object> filtered = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : entries.entrySet()) 
            if (keys == null || keys.contains(e.getKey()))
                filtered.put(e.getKey(), e.getValue());

        // copy the entries, replacing set values with copies of the sets
        Map copyOfFiltered = new LinkedHashMap<>(MapsKt.mapCapacity(filtered.size()));
        for (Map.Entry<String, Object> e : filtered.entrySet()) {

            Object entry = e.getValue();
            if (entry instanceof Set)
                entry = CollectionsKt.toSet((Iterable) entry);

            copyOfFiltered.put(e.getKey(), entry);
        }
        return copyOfFiltered;
    }
}
