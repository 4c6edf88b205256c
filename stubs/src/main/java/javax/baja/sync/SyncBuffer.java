/* Stand-in for the host framework: a list of sync ops on a space, encoded as one element "ops"
   whose "s" holds the ops (SyncOp has their scheme), decoded from a client and committed. */
package javax.baja.sync;

import java.io.IOException;
import java.util.ArrayList;

import javax.baja.io.ValueDocDecoder.IElement;
import javax.baja.io.ValueDocEncoder.IEncoderPlugin;
import javax.baja.security.BPermissions;
import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;

public class SyncBuffer
{
  /** A subscribing buffer is a broker's; only it may hold load ops. */
  public SyncBuffer(BComponentSpace space, boolean subscribing)
  {
    this.space = space;
    this.subscribing = subscribing;
  }

  public void encode(SyncEncoder e) throws IOException
  {
    IEncoderPlugin p = e.getPlugin();
    p.start("ops");
    p.startArray("s");
    for (SyncOp op : ops()) op.write(e);
    p.endArray();
    p.end();
  }

  public void decode(SyncDecoder d) throws Exception
  {
    if (d.next() != 1) throw d.err("Expecting sync ops");
    while (d.next() == 1)
    {
      IElement e = d.elem();
      String id = e.name(), n = e.get("n", null);
      BComponent c = space.findByHandle(e.get("h", null));
      if (c == null) throw d.err("No component with handle " + e.get("h", null));
      switch (id)
      {
        case "s":
        case "a":
          if (d.next() != 1) throw d.err("Expecting the value of " + n);
          IElement v = d.elem();
          String f = v.get("f", null), x = v.get("x", null);
          BValue value = d.decode();
          if (value == null) throw d.err("Cannot decode the value of " + n);
          if (id.equals("s"))
          {
            add(new SetOp(c, n, value));
          }
          else
          {
            int flags = f == null ? 0 : Flags.decodeFromString(f);
            BFacets facets = x == null ? null : (BFacets)BFacets.NULL.decodeFromString(x);
            add(new AddOp(c, n, value, flags, facets));
          }
          d.next();
          continue;
        case "v":
          add(new RemoveOp(c, n));
          break;
        case "r":
          add(new RenameOp(c, n, e.get("nn")));
          break;
        case "f":
          add(new SetFlagsOp(c, n, Flags.decodeFromString(e.get("f"))));
          break;
        case "x":
          add(new SetFacetsOp(c, n, (BFacets)BFacets.NULL.decodeFromString(e.get("x"))));
          break;
        case "l":
          if (subscribing)
          {
            add(new LoadOp(c, 0));
            break;
          }
          // A load op from a client falls through to the refusal.
        default:
          throw d.err("Unsupported sync op: " + id);
      }
      d.skip();
    }
  }

  /** Applies the ops in order, after startCommit. */
  public void commit(Context cx) throws Exception
  {
    for (SyncOp op : startCommit(ops(), cx)) op.commit(cx);
  }

  /** The ops to commit; each needs the user's operator write on its component. */
  protected SyncOp[] startCommit(SyncOp[] ops, Context cx)
  {
    if (cx != null && cx.getUser() != null)
      for (SyncOp op : ops) cx.getUser().check(op.getComponent(), BPermissions.operatorWrite);
    return ops;
  }

  synchronized void add(SyncOp op) { ops.add(op); }
  private synchronized SyncOp[] ops() { return ops.toArray(new SyncOp[0]); }

  private final BComponentSpace space;
  private final boolean subscribing;
  private final ArrayList<SyncOp> ops = new ArrayList<>();
}
