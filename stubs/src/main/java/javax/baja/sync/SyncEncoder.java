/* Stand-in for the host framework: encodes sync ops and the values in them. */
package javax.baja.sync;

import com.tridium.sys.schema.NProperty;

import java.io.IOException;

import javax.baja.io.ValueDocEncoder;
import javax.baja.security.BPermissions;
import javax.baja.sys.BComplex;
import javax.baja.sys.BComponent;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

public class SyncEncoder
  extends ValueDocEncoder
{
  public SyncEncoder(IEncoderPlugin plugin, Context cx) throws IOException
  {
    super(plugin, cx);
    setEncodeTransients(true);
  }

  /** Adds to the element of an op, after its own attributes. */
  protected void encodingSyncOp(SyncOp op) throws IOException {}

  /**
   * A frozen property that is not a component and still has its declared flags and default value
   * can be left out: the client has it from the type's contract.
   */
  protected boolean canSkipEncodingProperty(BComplex complex, Property prop, BValue value, BPermissions perms)
  {
    return !prop.isDynamic() && !value.isComponent() && complex.getFlags(prop) == prop.getDefaultFlags()
      && value.equivalent(((NProperty)prop).value);
  }

  /** Writes a value element named name, with depth levels of child components. */
  public void encode(String name, BValue value, int depth) throws IOException { write(null, null, name, value, depth); }

  protected boolean skip(BComplex parent, Property p, BValue v)
  {
    if (super.skip(parent, p, v)) return true;
    BComponent c = parent instanceof BComponent ? (BComponent)parent : parent.getParentComponent();
    BPermissions perms = c == null ? BPermissions.all : c.getPermissions(getContext());
    return canSkipEncodingProperty(parent, p, v, perms);
  }

  void component(BComponent c, int depth) throws IOException
  {
    plugin.startArray("s");
    write(null, null, null, c, depth);
    plugin.endArray();
  }

  /** The value in an "s" array, as the component's slot when it still has it. */
  void slotValue(BComponent c, String name, BValue v) throws IOException
  {
    Property p = c.getProperty(name);
    plugin.startArray("s");
    if (p != null) write(c, p, name, v, 0);
    else write(null, null, name, v, 0);
    plugin.endArray();
  }
}
