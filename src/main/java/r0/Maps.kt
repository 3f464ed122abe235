package r0

public fun <K, V> emptyMap(): Map<K, V> = kotlin.collections.emptyMap()

// Small maps are replaced by the shared empty map or a singleton map; larger ones are returned as they are.
public fun <K, V> Map<K, V>.optimizeReadOnlyMap(): Map<K, V> {
    return when (size) {
        0 -> emptyMap()
        1 -> mapOf(entries.first().toPair())
        else -> this
    }
}

public fun <K, V> MutableMap<in K, in V>.putAll(pairs: Iterable<Pair<K, V>>) {
    for (pair in pairs) {
        // A later pair with an equal key overwrites the earlier value, so the last duplicate wins.
        this.put(pair.first, pair.second)
    }
}

public fun <K, V> Iterable<Pair<K, V>>.toMap(): Map<K, V> {
    if (this is Collection<Pair<K, V>>) {
        return when (size) {
            0 -> emptyMap()
            1 -> mapOf(if (this is List) this[0] else iterator().next())
            // Capacity for size entries at the 0.75 load factor, so filling it never rehashes.
            else -> toMap(LinkedHashMap<K, V>((size / 0.75F + 1.0F).toInt()))
        }
    }
    // Without a known size the pairs are collected first, then optimizeReadOnlyMap() shrinks an
    // empty or one-entry result.
    return toMap(LinkedHashMap<K, V>()).optimizeReadOnlyMap()
}

public fun <K, V, M : MutableMap<in K, in V>> Iterable<Pair<K, V>>.toMap(destination: M): M {
    destination.putAll(this)
    return destination
}
