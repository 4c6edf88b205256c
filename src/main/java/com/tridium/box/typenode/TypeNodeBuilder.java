/*
 * Builds a graph of type dependencies from the Baja registry, keyed by each TypeInfo's string
 * form. get finds or creates a node, registers it, then runs three expander visitors that add
 * edges to its supertype, its interfaces and the types its complex slots refer to, creating and
 * expanding those nodes recursively. The map and the visitors' visited sets persist across calls,
 * so each type is expanded at most once until clear. TraceDependenciesVisitor prints the finished
 * graph as an indented tree.
 */
package com.tridium.box.typenode;

import com.tridium.sys.schema.ComplexType;
import com.tridium.sys.schema.NProperty;
import com.tridium.sys.schema.NSlot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.baja.registry.TypeInfo;
import javax.baja.sys.Action;
import javax.baja.sys.BComplex;
import javax.baja.sys.BValue;
import javax.baja.sys.Property;
import javax.baja.sys.Slot;
import javax.baja.sys.SlotCursor;
import javax.baja.sys.Sys;
import javax.baja.sys.Topic;
import javax.baja.sys.TypeException;
import javax.baja.sys.TypeNotFoundException;

public final class TypeNodeBuilder
{

  public static final TypeNodeBuilder make()
  {
    return new TypeNodeBuilder();
  }

  public final TypeNode get(String spec)
    throws TypeNotFoundException, TypeNotIncludedException, Exception
  {
    // A cache hit only happens when spec matches the registered TypeInfo's toString form exactly.
    TypeNode node = findTypeNode(spec);
    if (node == null)
    {
      node = makeTypeNode(Sys.getRegistry().getType(spec));
      if (node == null)
        throw new TypeNotIncludedException(spec);
      else
      {
        // Registering before expansion lets recursive lookups find this node, so a cycle back to
        // it adds an edge instead of recursing forever.
        putTypeNode(node);
        runExpanderVisitors(node);
      }
    }
    return node;
  }

  /**
   * Resolves each spec in order; the first failure aborts the whole call and discards the partial
   * array.
   */
  public final TypeNode[] get(String[] specs)
    throws TypeNotFoundException, TypeNotIncludedException, Exception
  {
    TypeNode[] nodes = new TypeNode[specs.length];
    for (int i = 0; i < nodes.length; i++)
      nodes[i] = get(specs[i]);
    return nodes;
  }

  /**
   * The visited sets must be cleared together with the map: a rebuilt node equals its old one by
   * type string, so stale sets would skip expanding it and leave it with no edges.
   */
  public final void clear()
  {
    this.typeNodeMap.clear();
    this.superVisitor.clear();
    this.interfaceVisitor.clear();
    this.complexVisitor.clear();
  }

  public final int getSize()
  {
    return this.typeNodeMap.size();
  }

  /**
   * Super, interface, then complex; each visitor marks the node as visited, so repeating this on
   * an expanded node does nothing.
   */
  private final void runExpanderVisitors(TypeNode node)
    throws Exception
  {
    node.visit(this.superVisitor);
    node.visit(this.interfaceVisitor);
    node.visit(this.complexVisitor);
  }

  private final TypeNode makeTypeNode(TypeInfo ti)
  {
    return new TypeNode(ti);
  }

  private final void putTypeNode(TypeNode node)
  {
    this.typeNodeMap.put(node.toString(), node);
  }

  private final TypeNode findTypeNode(String spec)
  {
    return (TypeNode)this.typeNodeMap.get(spec);
  }

  public static final void main(String[] args)
    throws Exception
  {
    // Traces only the first argument; the JVM exits with status 0 in either branch.
    if (args.length > 0)
      TypeNodeBuilder.make().get(args[0]).visit(new  TraceDependenciesVisitor());
    else
      System.out.println("Please enter a type spec as an argument!");

    System.exit(0);
  }

  private final void init()
  {
    this.typeNodeMap = new HashMap();
    this.superVisitor = new SuperVisitor();
    this.interfaceVisitor = new InterfaceVisitor();
    this.complexVisitor = new ComplexVisitor();
  }

  private TypeNodeBuilder()
  {
    init();
  }

  private Map typeNodeMap;
  private TypeNodeVisitor superVisitor;
  private TypeNodeVisitor interfaceVisitor;
  private TypeNodeVisitor complexVisitor;

  /**
   * TypeNode is a container for type dependency information and a cached object.
   * A TypeNode maps directly to a TypeInfo defined within the Registry.
   */
  public static final class TypeNode
  {
    /**
     * Returns true whenever setCache stored a non-null object, whatever the key.
     */
    public final boolean hasCache()
    {
      boolean result = false;
      if (this.cache != null)
        result = true;
      return result;
    }
    public final Object getCache()
    {
      return this.cache;
    }
    public final String getCacheKey()
    {
      return this.cacheKey;
    }
    public final void setCache(String key, Object obj)
    {
      this.cacheKey = key;
      this.cache = obj;
    }

    public final TypeInfo getTypeInfo()
    {
      return this.typeInfo;
    }

    public final String toString()
    {
      return this.typeInfo.toString();
    }

    /**
     * Dependencies are walked only when the visitor reports a first visit that returned true.
     */
    public final void visit(TypeNodeVisitor v)
      throws Exception
    {
      if (v.visit(this))
        visitDependencies(v);
    }

    public final void visitDependencies(TypeNodeVisitor v)
      throws Exception
    {
      if (this.dependencies != null)
      {
        for (Iterator it = this.dependencies.iterator(); it.hasNext(); )
          ((TypeNode)it.next()).visit(v);
      }
      else
        return;
    }

    private final void init()
    {
      // -1 marks the hash as not yet computed; the key starts empty, not null.
      this.hashCode = -1;
      this.cacheKey = "";
    }

    private final void addDependency(TypeNode node)
    {
      if (this.dependencies == null)
        this.dependencies = new HashSet();

      if (!this.dependencies.contains(node))
        this.dependencies.add(node);
    }

    /**
     * Identity is the TypeInfo string, so two nodes built for the same type are interchangeable in
     * sets and maps.
     */
    public final boolean equals(Object obj)
    {
      if (obj == null)
        return false;

      if (! (obj instanceof TypeNode) )
        return false;

      TypeNode other = (TypeNode)obj;

      return other.typeInfo.toString().equals(this.typeInfo.toString());
    }

    public final int hashCode()
    {
      // A string hash that happens to be -1 is simply recomputed on each call.
      if (this.hashCode == -1)
        this.hashCode = this.typeInfo.toString().hashCode();

      return this.hashCode;
    }

    private TypeNode(TypeInfo typeInfo)
    {
      init();
      this.typeInfo = typeInfo;
    }

    private int hashCode;
    private TypeInfo typeInfo;
    private Object cache;
    private String cacheKey;
    private Set dependencies;
  }

  public static final class TraceDependenciesVisitor
    extends TypeNodeVisitor
  {
    public final boolean doVisit(TypeNode node)
      throws Exception
    {
      // Two spaces per level of depth: a node three levels below the root gets six spaces.
      char[] indentBuf = new char[this.indent * 2];
      for (int i = 0; i < indentBuf.length; i++)
        indentBuf[i] = ' ';
      System.out.print(indentBuf);
      System.out.println(node);
      // A type already on the path from the root closes a cycle: it is printed, not walked again.
      if (this.path.contains(node))
        return false;
      // Each child visitor starts with an empty visited set, so a type reachable along two
      // branches is printed under both; only the ancestor path stops recursion.
      TraceDependenciesVisitor v = new TraceDependenciesVisitor();
      v.indent = this.indent + 1;
      v.path.addAll(this.path);
      v.path.add(node);
      node.visitDependencies(v);

      // Returning false stops the base visit from walking dependencies with this visitor, since
      // the child visitor already did.
      return false;
    }

    private final void init()
    {
      this.indent = 0;
      this.path = new HashSet();
    }

    public TraceDependenciesVisitor() { init(); }

    private int indent;
    private Set path;
  }


  private final class SuperVisitor extends TypeNodeVisitor
  {
    public final boolean doVisit(TypeNode node)
      throws Exception
    {
      // Adds a single edge to the direct supertype; a null supertype adds nothing.
      TypeInfo superType = node.typeInfo.getSuperType();
      if (superType != null)
      {
        TypeNode superNode = TypeNodeBuilder.this.findTypeNode(superType.toString());
        if (superNode == null)
        {
          superNode = TypeNodeBuilder.this.makeTypeNode(superType);
          if (superNode != null)
          {
            TypeNodeBuilder.this.putTypeNode(superNode);
            // A newly found supertype is expanded right away, so the whole ancestor chain is
            // registered before the edge is added.
            superNode.visit(TypeNodeBuilder.this.interfaceVisitor);
            superNode.visit(this);
            superNode.visit(TypeNodeBuilder.this.complexVisitor);
          }
        }
        if (superNode != null)
          node.addDependency(superNode);
      }

      return true;
    }
  }

  private final class InterfaceVisitor extends TypeNodeVisitor
  {
    public final boolean doVisit(final TypeNode node)
      throws Exception
    {
      TypeInfo[] interfaces = node.typeInfo.getInterfaces();
      if (interfaces != null)
      {
        for (int i = 0; i < interfaces.length; i++)
        {
          // Each declared interface becomes an edge; new interfaces are expanded for their own
          // supertype and interfaces, but not for slots.
          TypeNode iNode = TypeNodeBuilder.this.findTypeNode(interfaces[i].toString());
          if (iNode == null)
          {
            iNode = TypeNodeBuilder.this.makeTypeNode(interfaces[i]);
            if (iNode != null)
            {
              TypeNodeBuilder.this.putTypeNode(iNode);
              iNode.visit(TypeNodeBuilder.this.superVisitor);
              iNode.visit(this);
            }
          }
          if (iNode != null)
            node.addDependency(iNode);
         }

        return true;
      }

      return true;
    }
  }

  private final class ComplexVisitor extends TypeNodeVisitor
  {
    public final boolean doVisit(final TypeNode node)
      throws Exception
    {
      // Only BComplex types have slots to scan; all others are accepted unchanged.
      if (node.typeInfo.is(BComplex.TYPE))
      {
        ComplexType type = (ComplexType)node.typeInfo.getTypeSpec().getResolvedType();
        // Frozen slots include inherited ones, which is why declaring types are compared below.
        NSlot[] slots = type.getFrozenSlots();
        Slot slot;
        TypeInfo ti;
        for (int i = 0; i < slots.length; i++)
        {
          slot = slots[i];
          // inherited slots only add a dependency on their declaring type
          if (!slot.getDeclaringType().equals(type))
          {
            ti = slot.getDeclaringType().getTypeInfo();
            scan(node, ti);
          }
          else if (slot.isProperty())
          {
            Property prop = slot.asProperty();
            BValue propDefault;
            if (prop instanceof NProperty)
              propDefault = ((NProperty)prop).value;
            else
              propDefault = prop.getDefaultValue();

            scanValue(node, propDefault);
          }
          else if (slot.isAction())
          {
            Action act = slot.asAction();
            // Parameter defaults are scanned as values, so nested property types count too; the
            // return type adds one edge.
            if (act.getParameterDefault() != null)
              scanValue(node, act.getParameterDefault());

            if (act.getReturnType() != null)
              scan(node, act.getReturnType().getTypeInfo());
          }
          else if (slot.isTopic())
          {
            Topic topic = slot.asTopic();
            if (topic.getEventType() != null)
            {
              ti = topic.getEventType().getTypeInfo();
              scan(node, ti);
            }
          }
        }

        return true;
      }

      return true;
    }

    /**
     * Finds or creates the node for typeInfo and fully expands a new one with all three visitors
     * before linking it, so dependencies are registered depth-first.
     */
    private final void scan(final TypeNode node, TypeInfo typeInfo)
      throws Exception
    {
      TypeNode depNode = TypeNodeBuilder.this.findTypeNode(typeInfo.toString());
      if (depNode == null)
      {
        depNode = TypeNodeBuilder.this.makeTypeNode(typeInfo);
        if (depNode != null)
        {
          TypeNodeBuilder.this.putTypeNode(depNode);
          TypeNodeBuilder.this.runExpanderVisitors(depNode);
        }
      }

      if (depNode != null)
        node.addDependency(depNode);
    }

    /**
     * Adds the value's own type, then recurses into every property of a complex value: a default
     * whose child property holds a value of type X links the node to both types.
     */
    private final void scanValue(TypeNode node, BValue val)
      throws Exception
    {
      scan(node, val.getType().getTypeInfo());

      if (val instanceof BComplex)
      {
        BComplex com = (BComplex)val;
        SlotCursor c = com.getProperties();
        while (c.next())
          scanValue(node, com.get(c.property()));
      }
    }
  }

  /**
   * The constructor is private, so only the builder can raise this.
   */
  public static final class TypeNotIncludedException
    extends TypeException
  {
    private TypeNotIncludedException(String typeSpec) {
      super("Type Not Included: " + typeSpec);
    }
  }
}
