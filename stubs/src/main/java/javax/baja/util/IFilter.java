/* Stand-in for the host framework: a filter of collections. */
package javax.baja.util;

public interface IFilter
{
}
