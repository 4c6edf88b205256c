/*
 * Wraps one BSysChannel in a final field, set once by the package-private constructor.
 */
package com.tridium.box;

final class SysChannelRef
{
  SysChannelRef(final BSysChannel channel) {
    this.channel = channel;
  }
  
  final BSysChannel channel;
}
