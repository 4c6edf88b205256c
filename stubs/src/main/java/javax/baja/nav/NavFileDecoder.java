/* Stand-in for the host framework: reads a nav file, an XML document whose root element is the
   root node; a node's attributes are name, displayName, description, ord and icon, and its child
   elements are its children. */
package javax.baja.nav;

import java.io.InputStream;
import java.util.ArrayList;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.sys.BIcon;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class NavFileDecoder
{
  public NavFileDecoder(BIFile file) { this.file = file; }

  public NavFile decodeDocument() throws Exception
  {
    try (InputStream in = file.getInputStream())
    {
      // The whole document is parsed at once and the stream is closed before the nodes are read.
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      return new NavFile(new BNavFileNode(root));
    }
  }

  public static final class NavFile
  {
    NavFile(BINavNode root) { this.root = root; }
    public BINavNode getRootNode() { return root; }
    private final BINavNode root;
  }

  public static final class BNavFileNode
    extends BObject
    implements BINavNode
  {
    BNavFileNode(Element e)
    {
      this.e = e;
      // The whole subtree is built here; text and comment nodes are passed over.
      for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element) kids.add(new BNavFileNode((Element)n));
    }

    public String getNavName() { return e.getAttribute("name"); }
    public String getNavDisplayName(Context cx)
    {
      return e.hasAttribute("displayName") ? e.getAttribute("displayName") : getNavName();
    }
    public String getNavDescription(Context cx) { return e.getAttribute("description"); }
    /**
     * A missing attribute reads as the empty string, which BOrd.make turns into the null ORD.
     */
    public BOrd getNavOrd() { return BOrd.make(e.getAttribute("ord")); }
    public BIcon getNavIcon() { return BIcon.make(e.getAttribute("icon")); }
    public boolean hasNavChildren() { return !kids.isEmpty(); }
    public BINavNode[] getNavChildren() { return kids.toArray(new BINavNode[0]); }

    private final Element e;
    private final ArrayList<BINavNode> kids = new ArrayList<>();
  }

  private final BIFile file;
}
