package com.tridium.box;

/**
 * Holds a final reference to the channel passed in at construction.
 */
final class BSysChannel$1
{
  BSysChannel$1(final BSysChannel param) {
    super();
    channel = param;
  }
  
  final BSysChannel channel;
}
