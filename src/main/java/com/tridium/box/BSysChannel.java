package com.tridium.box;

import com.tridium.box.json.BoxWriter;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.baja.file.BIFile;
import javax.baja.naming.BOrd;
import javax.baja.nav.BINavNode;
import javax.baja.nav.NavFileDecoder;
import javax.baja.sys.BObject;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.Lexicon;

import org.json.JSONException;

/**
 * BSysChannel is a Box channel that is used to retrieve
 * system information.
 */
public final class BSysChannel extends BBoxChannel
{

//////////////////////////////////////////////////////////////////////////
// Constructor
//////////////////////////////////////////////////////////////////////////

  public BSysChannel()
  {
    super();
  }


//////////////////////////////////////////////////////////////////////////
//  Object
//////////////////////////////////////////////////////////////////////////

  public final Type getType()
  {
    return TYPE;
  }


//////////////////////////////////////////////////////////////////////////
// BBoxChannel
//////////////////////////////////////////////////////////////////////////

  public final String getChannelName()
  {
    return "sys";
  }

  /**
   * Returns false for an unknown id so the caller can treat the request as unhandled.
   */
  public final boolean service(String id, Object req, BoxWriter webWriter, Context cx)
    throws Exception
  {
    // return an object
    if (id == "props")
    {
      props(webWriter, cx);
    }

    else if (id == "lex")
    {
      lex(req.toString(), webWriter, cx);
    }

    else if (id == "navFile")
    {
      generateJsonNavFile(webWriter, cx);
    }

    // log errors found in the client
    else if (id == "error")
    {
      // Errors are logged only when the service enables client error logging; the client receives
      // success either way.
      clientError(req.toString(), cx);

      // send a success so client code can proceed w/o erring
      webWriter.value(null);
    }

    else if (id == "hello")
    {
      webWriter.value("world");
    }

    else return false;
    return true;
  }

///////////////////////////////////////////////////////////////////////////
// Private
///////////////////////////////////////////////////////////////////////////
  private final void props(BoxWriter w, Context cx) throws Exception
  {
    w.object();

    // The getUsername value of the current user is what the client receives.
    w.key("userName").value(cx.getUser().getUsername());
    w.key("lang").value(cx.getLanguage());
    w.key("regLastBuildTime").value(Sys.getRegistry().getLastBuildTime().encodeToString());
    w.key("enableWebStorage").value(getBoxService().getEnableWebStorage());

    // prefer the home page held by a Box context over the user's
    w.key("userHome").value((cx instanceof BBoxService.BoxContext) ? ((BBoxService.BoxContext)cx).getHomePage() :
                                                                 cx.getUser().getHomePage());
    w.key("timeFormat").value(getTimeFormat(cx));

    w.key("logClientErrors").value(getBoxService().getLogClientErrors());
    w.endObject();
  }

  private final void lex(String module, BoxWriter w, Context cx) throws Exception
  {
    Lexicon lex = Lexicon.make(module, cx);
    Properties props = lex.getModuleProperties();
    Properties langProps = lex.getLanguageProperties();

    // Fails only when both property sets are null or empty; one non-empty set is enough to
    // proceed.
    if ((props==null || props.isEmpty()) && (langProps==null || langProps.isEmpty()))
    {
      throw new Exception("No Lexicon entries detected for module: " + module);
    }

    // combine the props
    Properties p = new Properties();
    if (props != null) p.putAll(props);
    // Added last, so a language entry overrides a module entry that has the same key.
    if (langProps != null) p.putAll(langProps); // this wins

    w.object();
    Iterator i = p.entrySet().iterator();
    Map.Entry entry;
    String key;
    Object value;
    while(i.hasNext())
    {
      entry = (Map.Entry)i.next();
      key = (String)entry.getKey();
      value = entry.getValue();
      w.key(key).value(value);
    }
    w.endObject();
  }

/**
 * clientError is a very simple way to log errors in the client app to the server instead of
 * the browser's console. This method accepts a string that indicates the details of the error.
 */
  private final void clientError(String err, Context cx)
  {
    BBoxService service = getBoxService();
    // With logging disabled nothing is logged and listeners are not notified.
    if (!service.getLogClientErrors())
      return;

    // log the error
    BBoxService.log.error(BBoxService.makeLogMsg("Client", cx), new BoxClientException(err));

    // notify listeners
    if (service.hasListeners())
      service.notifyListeners(cx, BBoxRecordType.error, err);
  }

  private final void generateJsonNavFile(BoxWriter w, Context cx) throws Exception
  {
    BOrd navFileOrd = cx.getUser().getNavFile();

    // A user without a nav file gets a JSON null instead of an error.
    if (navFileOrd.isNull())
    {
      w.value(null);
      return;
    }

    // resolve the file's ord to a BIFile
    BIFile navFile = (BIFile)navFileOrd.get(this);

    // parse the file
    NavFileDecoder navDecoder = new NavFileDecoder(navFile);
    BINavNode root = navDecoder.decodeDocument().getRootNode();

    // now encode the file into json format
    encodeNavNodeToJson(root, w, cx);
  }

  /**
   * Writes the node as an object with keys n, d, e, o and i, and recurses into its children. The
   * "k" array appears only when the node has children.
   */
  private final void encodeNavNodeToJson(BINavNode node, BoxWriter w, Context cx) throws JSONException
  {
    w.object();
    w.key("n").value(node.getNavName());
    w.key("d").value(node.getNavDisplayName(cx));
    w.key("e").value(node.getNavDescription(cx));
    w.key("o").value(node.getNavOrd());
    w.key("i").value(node.getNavIcon());

    if (node.hasNavChildren())
    {
      BINavNode[] nodes = node.getNavChildren();

      w.key("k").array();

      for (int i=0; i<nodes.length; i++)
      {
        encodeNavNodeToJson(nodes[i], w, cx);
      }

      w.endArray();
    }

    w.endObject();
  }

  private static final String getTimeFormat(Context cx)
  {
    String s = null;
    
    BObject tf = cx.getFacet("timeFormat");
    if (tf != null)
      s = tf.toString();

    // Fallback order is the context's "timeFormat" facet, then the baja lexicon entry, then the
    // fixed pattern below.
    if (s == null || s.length() == 0)
      s = Lexicon.make(Sys.getBajaModule(), cx).get("timeFormat"); 

    // Just in case it is not translated
    if (s == null || s.length() == 0)
      s = "DD-MMM-YY h:mm:ss a z";

    return s;
  }

  /**
   * Exception class specifically for client-side errors
   *
   */
  private final static class BoxClientException extends Exception
  {
   /**
    * Prints only the client's error text, so the log shows the client's message rather than a
    * server stack trace.
    */
   public final void printStackTrace(PrintWriter pw) { pw.print(err); }
   private BoxClientException (String err) { this.err = err; }
   private String err;
  }


/////////////////////////////////////////////////////////////////
// Fields
/////////////////////////////////////////////////////////////////

  public static final Type TYPE = Sys.loadType(BSysChannel.class);
}
