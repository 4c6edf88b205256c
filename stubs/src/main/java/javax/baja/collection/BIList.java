/* Stand-in for the host framework: an ordered collection. */
package javax.baja.collection;

public interface BIList
  extends BICollection
{
}
