/* Stand-in for the host framework: a permissions mask (operator read 1, write 2, invoke 4;
   admin read 8, write 16, invoke 32), hexadecimal in its string form. */
package javax.baja.security;

import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;

public final class BPermissions
  extends BSimple
{
  public static BPermissions make(int mask)
  {
    switch (mask)
    {
      case 0: return none;
      case 1: return operatorRead;
      case 4: return operatorInvoke;
      case 63: return all;
      default: return new BPermissions(mask);
    }
  }

  private BPermissions(int mask) { this.mask = mask; }

  public int getMask() { return mask; }
  public boolean includes(BPermissions p) { return (mask & p.mask) == p.mask; }
  public boolean hasOperatorRead() { return (mask & 1) != 0; }

  public String encodeToString() { return Integer.toHexString(mask); }
  public BObject decodeFromString(String s) { return make(Integer.parseInt(s.trim(), 16)); }

  public static final int OPERATOR_READ = 0x01;

  public static final BPermissions none = new BPermissions(0);
  public static final BPermissions operatorRead = new BPermissions(1);
  public static final BPermissions operatorWrite = new BPermissions(2);
  public static final BPermissions operatorInvoke = new BPermissions(4);
  public static final BPermissions all = new BPermissions(63);
  public static final BPermissions DEFAULT = none;
  private final int mask;
}
