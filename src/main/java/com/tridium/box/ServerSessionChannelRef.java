/*
 * Wraps one BServerSessionChannel in a final field, set once by the package-private constructor.
 */
package com.tridium.box;

final class ServerSessionChannelRef
{
  ServerSessionChannelRef(final BServerSessionChannel channel) {
    this.channel = channel;
  }
  
  final BServerSessionChannel channel;
}
