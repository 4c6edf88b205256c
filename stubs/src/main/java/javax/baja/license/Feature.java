/* Stand-in for the host framework: a licensed feature and its properties. */
package javax.baja.license;

public interface Feature
{
  String get(String key, String def);
}
