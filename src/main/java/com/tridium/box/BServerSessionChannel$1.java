package com.tridium.box;

/**
 * Holds a final reference to the channel passed in at construction.
 */
final class BServerSessionChannel$1
{
  BServerSessionChannel$1(final BServerSessionChannel param) {
    super();
    channel = param;
  }
  
  final BServerSessionChannel channel;
}
