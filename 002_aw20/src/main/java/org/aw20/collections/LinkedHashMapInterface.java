/*
 * Single callback taking the key and value of a removed map element.
 */
package org.aw20.collections;

public interface LinkedHashMapInterface {

    public void elementRemoved( Object key, Object value );
}
