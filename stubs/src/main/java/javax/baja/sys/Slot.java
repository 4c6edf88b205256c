/* Stand-in for the host framework: a named member of a complex. */
package javax.baja.sys;

public interface Slot
{
  String getName();
  String getDefaultDisplayName(Context cx);
  int getDefaultFlags();
  BFacets getFacets();
  Type getDeclaringType();
  boolean isDynamic();
  boolean isProperty();
  boolean isAction();
  boolean isTopic();
  Property asProperty();
  Action asAction();
  Topic asTopic();
}
