/* Stand-in for the host framework: an immutable value with a string form. */
package javax.baja.sys;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public abstract class BSimple
  extends BValue
{
  public abstract String encodeToString() throws IOException;
  public abstract BObject decodeFromString(String s) throws IOException;

  public void encode(DataOutput out) throws IOException { out.writeUTF(encodeToString()); }
  public BObject decode(DataInput in) throws IOException { return decodeFromString(in.readUTF()); }

  public final BValue newCopy(boolean exact) { return this; }
  public final boolean equivalent(BValue v) { return equals(v); }

  public boolean equals(Object o)
  {
    try { return o != null && o.getClass() == getClass() && ((BSimple)o).encodeToString().equals(encodeToString()); }
    catch (IOException e) { return false; }
  }

  public int hashCode()
  {
    try
    {
      return encodeToString().hashCode();
    }
    catch (IOException e)
    {
      return 0;
    }
  }

  public String toString(Context cx)
  {
    try
    {
      return encodeToString();
    }
    catch (IOException e)
    {
      return "";
    }
  }

  public static final Type TYPE = Sys.loadType(BSimple.class);
}
