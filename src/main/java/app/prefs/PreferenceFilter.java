package app.prefs;

import android.content.SharedPreferences;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import checks.Checks;

import collections.IterableUtils;
import collections.MapUtils;

public final class PreferenceFilter
{
    private final SharedPreferences prefs;
    private final Set             keys;

    public PreferenceFilter(SharedPreferences prefs, Set keys)
    {
        Checks.checkParameterNotNull(prefs, "prefs");
        this.prefs = prefs;
        this.keys  = keys;
    }

    public final Map getFilteredEntries()
    {
        // get all entries
        Map entries = prefs.getAll();

        // filter the entries
        Checks.checkValueNotNull(entries, "prefs.all");
        // A LinkedHashMap keeps the order in which prefs.getAll() returned the entries, so the
        // result is stable for the caller.
        Map filtered = new LinkedHashMap<>();
        for (Map.Entry e : (Set<Map.Entry>) entries.entrySet()) 
            if (keys == null || keys.contains(e.getKey()))
                filtered.put(e.getKey(), e.getValue());

        // copy the entries, replacing set values with copies of the sets
        Map copyOfFiltered = new LinkedHashMap<>(MapUtils.capacityFor(filtered.size()));
        for (Map.Entry e : (Set<Map.Entry>) filtered.entrySet()) {

            Object entry = e.getValue();
            // Set values are replaced with new sets, so callers cannot change the sets the
            // preferences hold.
            if (entry instanceof Set)
                entry = IterableUtils.toSet((Iterable) entry);

            copyOfFiltered.put(e.getKey(), entry);
        }
        return copyOfFiltered;
    }
}
