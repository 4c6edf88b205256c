/*
 * Package-private holder that keeps a reference to a TypeNodeBuilder.
 */
package com.tridium.box.typenode;

final class TypeNodeBuilderAccess
{
  TypeNodeBuilderAccess(TypeNodeBuilder builder) {
    this.builder = builder;
  }

  final TypeNodeBuilder builder;
}
