package com.tridium.box;

import javax.baja.agent.BIAgent;
import javax.baja.box.BIServerSideCallHandler;
import javax.baja.sys.BComponent;
import javax.baja.sys.BInteger;
import javax.baja.sys.BObject;
import javax.baja.sys.BString;
import javax.baja.sys.BValue;
import javax.baja.sys.Context;

/** A server side call handler as a caller defines one, an agent on every component. */
public class BCallHandler extends BObject implements BIServerSideCallHandler
{
  public BValue greet(BComponent c, Context cx) { return BString.make("hello " + c.getName()); }

  public BValue twice(BComponent c, BValue arg, Context cx) { return BInteger.make(2 * ((BInteger)arg).getInt()); }

  /** An agent on every component that is no server side call handler. */
  public static class BPlainAgent extends BObject implements BIAgent { }
}
