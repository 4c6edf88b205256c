/* Stand-in for the host framework: one change to a component, recorded by a ProxyBroker or sent by
   a client. Each op is one element whose tag is its one-character id, with "h" the component's
   handle and "n" the slot name: 'l' load (the component as a value element in "s"), 's' set and
   'a' add (the slot's value element in "s"), 'v' remove, 'r' rename ("nn" the new name),
   'f' flags ("f") and 'x' facets ("x"). */
package javax.baja.sync;

import java.io.IOException;

import javax.baja.io.ValueDocEncoder.IEncoderPlugin;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Slot;

public abstract class SyncOp
{
  SyncOp(BComponent c, String slotName)
  {
    this.c = c;
    this.slotName = slotName;
  }

  public abstract int getId();
  public BComponent getComponent() { return c; }
  public String getSlotName() { return slotName; }

  void attrs(IEncoderPlugin p) throws IOException {}
  void body(SyncEncoder e) throws IOException {}
  abstract void commit(Context cx) throws Exception;

  final void write(SyncEncoder e) throws IOException
  {
    IEncoderPlugin p = e.getPlugin();
    p.start(String.valueOf((char)getId()));
    p.attr("h", String.valueOf(c.getHandle()));
    if (slotName != null) p.attr("n", slotName);
    attrs(p);
    e.encodingSyncOp(this);
    body(e);
    p.end();
  }

  final Slot slot() throws Exception
  {
    Slot s = c.getSlot(slotName);
    if (s == null) throw new Exception("No slot " + slotName + " on " + c.toPathString());
    return s;
  }

  private final BComponent c;
  private final String slotName;
}
