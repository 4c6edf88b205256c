/*
 * Base for graph walks: visit runs doVisit once per node per visitor, and a true result lets
 * TypeNode walk that node's dependencies with the same visitor; clear resets this memory.
 */
package com.tridium.box.typenode;

import java.util.HashSet;
import java.util.Set;

public abstract class TypeNodeVisitor
{

  public final boolean visit (TypeNodeBuilder.TypeNode node)
    throws Exception
  {
    // Equality is by type string, so a second node for an already seen type is also skipped.
    if (visitedTypeNodes.contains(node)) {
      return false;
    }
    else {
      visitedTypeNodes.add(node);
      return doVisit(node);
    }
  }

  public abstract boolean doVisit (TypeNodeBuilder.TypeNode node)
    throws Exception;

  public void clear()
  {
    this.visitedTypeNodes.clear();
  }

  private final void init()
  {
    this.visitedTypeNodes = new HashSet();
  }

  public TypeNodeVisitor()
  {
    init();
  }

  private Set visitedTypeNodes;

}
