package com.tridium.box;

import com.tridium.box.json.BoxWriter;

import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** A server session handler as a caller defines one: it echoes, and counts its calls as events. */
public class BEchoHandler extends BServerSessionHandler
{
  public Object init(Object arg, Context cx) throws Exception
  {
    if ("fail".equals(arg)) throw new Exception("init failed");
    return "ready " + arg;
  }

  public boolean service(String key, Object arg, BoxWriter w, Context cx) throws Exception
  {
    if (key != "echo") return false;
    calls++;
    w.value(arg);
    return true;
  }

  public void detachEvents(BoxWriter w, Context cx) throws Exception
  {
    w.value(calls);
    calls = 0;
  }

  private int calls;

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BEchoHandler.class);

  /** A caller's handler with no events of its own. */
  public static class BQuietHandler extends BServerSessionHandler
  {
    public Object init(Object arg, Context cx) { return null; }
  }
}
