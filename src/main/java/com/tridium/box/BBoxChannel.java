package com.tridium.box;

import com.tridium.box.json.BoxWriter;

import javax.baja.sys.BComponent;
import javax.baja.sys.BIcon;
import javax.baja.sys.Context;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BBoxChannel is the base class the implementations of all BOX channel objects extend.
 */
public abstract class BBoxChannel
    extends BComponent
{
/*+ ------------ BEGIN BAJA AUTO GENERATED CODE ------------ +*/

////////////////////////////////////////////////////////////////
// Type
////////////////////////////////////////////////////////////////

  public Type getType() { return TYPE; }
  public static final Type TYPE = Sys.loadType(BBoxChannel.class);

/*+ ------------ END BAJA AUTO GENERATED CODE -------------- +*/

  /**
   * Get the channel name.
   *
   * @return the channel name.
   */
  public abstract String getChannelName();

  /**
   * Service a request to this channel.
   *
   * @param key The message key.
   * @param req The service request.
   * @param res The service response.
   * @param cx The context in which the request is being made.
   * @return true if the service request was handled, false if not.
   */
  public abstract boolean service(String key, Object req, BoxWriter res, Context cx) throws Exception;

///////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  /**
   * Get the box service that this channel is under.
   *
   * @return the box service that this channel is under.
   */
  protected final BBoxService getBoxService() {
    // The cast holds because isParentLegal admits only a BBoxService as parent. While the channel
    // is unparented, getParent gives null and so does this method.
    return (BBoxService)getParent();
  }

  /**
   * Restricting the parent to BBoxService keeps the cast in getBoxService valid. It is final so
   * subclasses cannot loosen it.
   */
  public final boolean isParentLegal(BComponent c) {
    return c instanceof BBoxService;
  }

  public final BIcon getIcon() { return icon; }
  private static final BIcon icon = BIcon.std("window.png");
}
