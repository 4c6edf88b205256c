package com.tridium.box.json;

/**
 * Holds a reference to a BsonEncoderPlugin.
 */
final class BsonEncoderPluginRef 
{   
  BsonEncoderPluginRef(BsonEncoderPlugin plugin)
  {   
    this.plugin = plugin;
  } 
  
  /**
   * Fixed at construction; the reference cannot be repointed.
   */
  final BsonEncoderPlugin plugin;    

}
