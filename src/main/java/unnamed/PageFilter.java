/*
 * Predicate over cache key/value pairs, used to pick the entries to remove.
 */
package unnamed;

public interface PageFilter
{
    public boolean accept(Object key, Object value);
}
