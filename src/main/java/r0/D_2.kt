@file:JvmName("D_2")

package r0

import app.functional.e_2

@Suppress("UNCHECKED_CAST")
public fun <K, V> d(): Map<K, V> = x_2.a as Map<K, V>

// Small maps are replaced by the shared empty map or a singleton map; larger ones are returned as they are.
public fun <K, V> Map<K, V>.e(): Map<K, V> {
    return when (size) {
        0 -> A_2.d()
        1 -> C_2.c(this)
        else -> this
    }
}

public fun <K, V> MutableMap<in K, in V>.f(pairs: Iterable<e_2<K, V>>) {
    for (pair in pairs) {
        // A later pair with an equal key overwrites the earlier value, so the last duplicate wins.
        this.put(pair.a(), pair.b())
    }
}

public fun <K, V> Iterable<e_2<K, V>>.g(): Map<K, V> {
    if (this is Collection<e_2<K, V>>) {
        return when (size) {
            0 -> A_2.d()
            1 -> C_2.b(if (this is List) this[0] else iterator().next())
            else -> h(LinkedHashMap(A_2.a(size)))
        }
    }
    // Without a known size the pairs are collected first, then e() shrinks an empty or one-entry
    // result.
    return h(LinkedHashMap<K, V>()).e()
}

public fun <K, V, M : MutableMap<in K, in V>> Iterable<e_2<K, V>>.h(destination: M): M {
    destination.f(this)
    return destination
}
