/* Stand-in for the host framework: decodes a client's sync ops (SyncBuffer reads them through it). */
package javax.baja.sync;

import javax.baja.io.ValueDocDecoder;

public class SyncDecoder
  extends ValueDocDecoder
{
  public SyncDecoder(IDecoderPlugin plugin) throws Exception { super(plugin); }
}
