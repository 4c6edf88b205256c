/* Stand-in for the host framework: a file of the local file system. */
package javax.baja.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.baja.sys.BObject;
import javax.baja.sys.Context;

public final class BLocalFile
  extends BObject
  implements BIFile
{
  public BLocalFile(File file) { this.file = file; }

  public InputStream getInputStream() throws IOException { return new FileInputStream(file); }
  public String toString(Context cx) { return file.getPath(); }

  private final File file;
}
