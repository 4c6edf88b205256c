/* Stand-in for the host framework: an icon, named by the ORD of its image. */
package javax.baja.sys;

public final class BIcon
  extends BSimple
{
  public static BIcon std(String name) { return make("module://icons/x16/" + name); }
  public static BIcon make(String ord) { return ord.length() == 0 ? DEFAULT : new BIcon(ord); }
  private BIcon(String ord) { this.ord = ord; }

  public String encodeToString() { return ord; }
  public BObject decodeFromString(String s) { return make(s); }

  public static final BIcon DEFAULT = new BIcon("");
  private final String ord;
}
