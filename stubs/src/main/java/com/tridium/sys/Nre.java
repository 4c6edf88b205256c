/* Stand-in for the host framework: the start. It boots a station (a root component in a component
   space, with a services folder holding the BOX service and the web service), starts it as the host
   does (so the BOX service's licence check runs, and is refused) and serves HTTP. */
package com.tridium.sys;

import com.tridium.box.BBoxService;

import javax.baja.space.BComponentSpace;
import javax.baja.sys.BComponent;
import javax.baja.util.BUnrestrictedFolder;
import javax.baja.web.BWebService;

public final class Nre
{
  public static final ModuleManager moduleManager = new ModuleManager();

  /** The running station, which "station:" resolves to. */
  public static volatile BComponentSpace station;

  public static void main(String[] args) throws Exception
  {
    BComponent root = new BComponent();
    BComponent services = new BUnrestrictedFolder();
    root.add("Services", services);
    services.add("BoxService", new BBoxService());
    services.add("WebService", new BWebService());
    station = new BComponentSpace("station", root);
    root.start();
    Thread.currentThread().join();
  }

  private Nre() {}
}
