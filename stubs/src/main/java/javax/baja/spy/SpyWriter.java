/* Stand-in for the host framework: writes diagnostics as plain rows, "name: value" under a title. */
package javax.baja.spy;

import java.io.PrintWriter;
import java.io.Writer;

public class SpyWriter
{
  public SpyWriter(Writer out) { this.out = new PrintWriter(out, true); }

  public void startProps(String title) { out.println("== " + title + " =="); }
  public void prop(String name, Object value) { out.println(name + ": " + value); }
  public void endProps() { out.println(); }

  private final PrintWriter out;
}
