/* Stand-in for the host framework: the base of every typed interface (baja:Interface). */
package javax.baja.sys;

public interface BInterface
{
}
