package com.tridium.box;

import com.tridium.box.json.BoxWriter;
import com.tridium.box.typenode.ContractEncoderVisitor;
import com.tridium.box.typenode.RegistryEncoderVisitor;
import com.tridium.box.typenode.TypeNodeBuilder;

import javax.baja.log.Log;
import javax.baja.registry.TypeInfo;
import javax.baja.spy.SpyWriter;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * BRegistryChannel is responsible for handling all the requests required to
 * access Baja type information that is useful to the web client.
 *
 */
public final class BRegistryChannel
  extends BBoxChannel
{

///////////////////////////////////////////////////////////////////////////
// Construction
///////////////////////////////////////////////////////////////////////////
  /**
   * Instance Constructor.
   */
  public BRegistryChannel()
  {
    // Each channel instance has its own type node cache.
    init();
  }

///////////////////////////////////////////////////////////////////////////
// Type
///////////////////////////////////////////////////////////////////////////
  /**
   * Get the Baja <i>Class</i> object that represents the
   * BRegistryChannel type.
   */
  @Override
  public Type getType() { return TYPE; }

  /*
   BoxChannel Implementation
   */
  public final String getChannelName()
  {
    return CHANNEL_NAME;
  }

  @Override
  public final boolean service(final String key, final Object payload, final BoxWriter writer, final Context cx)
    throws Exception
  {
    boolean processed = false;
    // Keys are compared by reference and must be the interned strings. Any other key falls
    // through, and the method returns false.
    if ((KEY_LOAD_TYPES == key) || (KEY_LOAD_CONTRACT == key) || (KEY_GET_CONCRETE == key))
    {
      long time = 0L;
      boolean trace = log.isTraceOn();
      if (trace)
      {
        time = Clock.ticks();
      }
      // The cache level is read once per request, so lookup, clearing and encoding all follow one
      // setting.
      final BServerCacheConfig config = getBoxService().getServerCacheConfig();
      if (KEY_LOAD_TYPES == key)
      {
        final JSONObject jo = (JSONObject) payload;
        final JSONArray types = (JSONArray) jo.get(KEY_TYPES);
        TypeNodeBuilder.TypeNode[] nodes = new TypeNodeBuilder.TypeNode[types.length()];
        // Contracts are encoded only when "ec" is true. getBoolean throws if the request has no
        // "ec" key.
        ContractEncoderVisitor contractEnc = (jo.getBoolean(KEY_ENCODE_CONTRACTS) ?
          // Contracts are only encoded when the client asks for them.
          new ContractEncoderVisitor(writer, cx) :
          null);
        RegistryEncoderVisitor visitor = new RegistryEncoderVisitor(writer, contractEnc, cx,
          config.isHigh(), false);
        writer.object();
        // Lookup, optional clearing and encoding run under one lock, so a concurrent request
        // cannot clear the cache in the middle of this sequence.
        synchronized (typeNodeBuilder)
        {
          for (int i = 0; i < types.length(); i++)
          {
            // Every node is fetched before clearBuilder runs. A low-cache clear therefore cannot
            // drop nodes this request still has to encode.
            nodes[i] = typeNodeBuilder.get((String) types.get(i));
          }

          // Do we clear the cache?
          clearBuilder(config);

          for (int i = 0; i < nodes.length; i++)
          {
            nodes[i].visit(visitor);
          }
        }
        writer.endObject();
        processed = true;
      }
      else if (KEY_LOAD_CONTRACT == key)
      {
        final ContractEncoderVisitor visitor = new ContractEncoderVisitor(writer, cx);
        // The payload's string form is taken as the type spec.
        final String type = payload.toString();
        writer.object();
        synchronized (typeNodeBuilder)
        {
          final TypeNodeBuilder.TypeNode node = typeNodeBuilder.get(type);
          // Do we clear the cache?
          clearBuilder(config);
          node.visit(visitor);
        }
        writer.endObject();
        processed = true;
      }
      else if (KEY_GET_CONCRETE == key)
      {
        final String type = payload.toString();
        final TypeInfo[] types = Sys.getRegistry().getConcreteTypes(Sys.getRegistry().getType(type));
        final TypeNodeBuilder.TypeNode[] nodes = new TypeNodeBuilder.TypeNode[types.length];
        RegistryEncoderVisitor visitor = new RegistryEncoderVisitor(writer, null, cx,
          config.isHigh(), false);

        writer.object();
        // The response is shaped as { t: { encoded types }, s: [ concrete type specs ] }, and s
        // follows registry order.
        writer.key(KEY_TYPES);
        writer.object();
        synchronized (typeNodeBuilder)
        {
          // Look up all the nodes before any of them is written.
          for (int i = 0; i < types.length; i++)
          {
            nodes[i] = typeNodeBuilder.get(types[i].toString());
          }
          // Do we clear the cache?
          clearBuilder(config);

          for (int i = 0; i < nodes.length; i++)
          {
            nodes[i].visit(visitor);
          }
        }
        writer.endObject();
        writer.key(KEY_CONCRETE_TYPES);
        writer.array();
        for (int i = 0; i < types.length; i++)
        {
          writer.value(types[i].toString());
        }
        writer.endArray();
        writer.endObject();
        processed = true;
      }
      if (trace)
      {
        // Elapsed time is the difference in Clock ticks and is logged as milliseconds.
        log.trace("BOX Registry: " + key + " -> " + (Clock.ticks() - time) + "ms");
      }

    }
    return processed;
  }

  @Override
  public final void spy(SpyWriter out)
    throws Exception
  {
    out.startProps("Type Node Cache");
    // This reports the current number of cached type nodes.
    out.prop("Size", typeNodeBuilder.getSize());
    out.endProps();
    super.spy(out);
  }

  /**
   * If the configuration dictates NO caching on the server side, then clear the builder.
   *
   * @param config The caching being used for the processing of a request.
   */
  final void clearBuilder(final BServerCacheConfig config)
  {
    // Callers already hold this monitor, and Java monitors are reentrant, so the nested lock is
    // harmless. Only LOW clears the cache here.
    synchronized (typeNodeBuilder)
    {
      if (config.isLow())
      {
        typeNodeBuilder.clear();
      }
    }

  }

  private final void init()
  {
    // TypeNodeBuilder.make creates the cache that every service call locks on.
    this.typeNodeBuilder = TypeNodeBuilder.make();
  }

  /**
   * Central cache of TypeNodes available for encoding.
   */
  private TypeNodeBuilder typeNodeBuilder;
  static final String CHANNEL_NAME = "reg";
  /**
   * The key used to cause Types being loaded to include contracts
   * (virtual slot metadata).
   */
  private static final String KEY_ENCODE_CONTRACTS = "ec";
  /**
   * The key used to request types in a Type Load request.
   */
  private static final String KEY_TYPES = "t";
  /**
   * The key used in a GET_CONCRETE_TYPES response to identify the array of concrete type specs.
   */
  private static final String KEY_CONCRETE_TYPES = "s";
 /*
  Registry Keys.
   */
  private static final String KEY_LOAD_TYPES = "loadTypes";
  private static final String KEY_LOAD_CONTRACT = "loadContract";
  private static final String KEY_GET_CONCRETE = "getConcreteTypes";
  public static final Type TYPE = Sys.loadType(BRegistryChannel.class);
  private static final Log log = Log.getLog("box.reg");
}
